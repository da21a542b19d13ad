/*
 * Builds validation chains, each created with failFast(). One chain is chosen by how the card was
 * read. For chip and contactless sources it checks ICC information, CVM presence, scheme with CVM,
 * then currency and amount against the ARQC TLV data, then the TVR. Magnetic-stripe sources get a
 * chain that checks stripe data, a signature-only CVM, the scheme, the source, the track-2 expiry
 * and the service code. A separate method builds the chain for refund parameters.
 */
package io.mpos.refund.validation;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public final class ValidatorFactory {
    /**
     * The transaction must be a DefaultTransaction whose payment details are
     * DefaultPaymentDetails; any other implementation fails with ClassCastException at the casts
     * below.
     */
    public final ValidationExecutor createValidator(Transaction transaction, ProviderMode providerMode) {
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        switch (source) {
            case NFC_ICC:
            case NFC_MAGSTRIPE:
            case ICC:
                Log.d("ValidatorFactory", "Creating validator for icc/nfc");
                // The cast object supplies the detailed CVM and feeds the ICC wrapper, from which
                // the chip information and TLV data are taken.
                DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();
                PaymentDetailsScheme scheme = defaultTransaction.getPaymentDetails().getScheme();
                PaymentDetailsCustomerVerificationDetailed cvm = paymentDetails.getCustomerVerificationDetailed();
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
                IccInformation iccInformation = iccWrapper.getIccInformation();
                // This one array feeds the currency, amount and TVR validators, so all three judge
                // the same ARQC data.
                TlvObject[] tlvData = iccWrapper.getDataArqc();

                // The chain runs in this order: the presence checks on ICC information and CVM
                // come before the checks that compare values against the card data.
                return ValidationExecutor.create().failFast()
                        .with(new IccInformationValidator(iccInformation))
                        .with(new CvmPresentValidator(cvm))
                        .with(new SchemeCvmValidator(scheme, cvm))
                        .with(new CurrencyMatchValidator(defaultTransaction.getCurrency(), tlvData))
                        .with(new AmountMatchValidator(defaultTransaction.getAmount(), defaultTransaction.getCurrency(), tlvData))
                        .with(new TvrValidator(tlvData, providerMode));
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                Log.d("ValidatorFactory", "Creating validator for magnetic stripe");
                paymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();
                // The source is read again and passed to SourceValidator, which accepts
                // MAGNETIC_STRIPE and rejects MAGNETIC_STRIPE_FALLBACK. A fallback transaction
                // therefore gets a chain that cannot pass the source step.
                PaymentDetailsSource magstripeSource = defaultTransaction.getPaymentDetails().getSource();
                scheme = defaultTransaction.getPaymentDetails().getScheme();
                cvm = paymentDetails.getCustomerVerificationDetailed();
                PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
                MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
                // When the information is null, the track and the service code stay null; the
                // first validator in the chain already reports that case.
                String maskedTrack2 = magstripeInformation != null ? magstripeInformation.getMaskedTrack2() : null;
                MagstripeServiceCode serviceCode = magstripeInformation != null ? magstripeInformation.getServiceCode(): null;

                // Signature is the only CVM accepted in this chain, in contrast to the chip chain,
                // which allows offline PIN and other methods.
                return ValidationExecutor.create().failFast()
                        .with(new MagstripeInformationValidator(magstripeInformation))
                        .with(new CvmSignatureValidator(cvm))
                        .with(new SchemeValidator(scheme))
                        .with(new SourceValidator(magstripeSource))
                        .with(new ExpiryValidator(maskedTrack2))
                        .with(new ServiceCodeValidator(serviceCode));
            // Manual, unknown and any other source are logged as errors and fall out of the switch
            // to the null return.
            default:
                Log.e("ValidatorFactory", "Cannot create validator for transaction with source:" + source);
        }

        // Callers receive null instead of a chain for unsupported sources and must check for it
        // before using the result.
        return null;
    }

    /**
     * The refund chain: the parameters must describe a refund of a named transaction, that
     * transaction must be accepted and refundable, and a given amount and currency must match it.
     */
    public final ValidationExecutor createValidator(TransactionParameters parameters, Transaction transaction) {
        // This chain does not depend on how the card was read. The amount and currency comparison
        // comes last, after the checks on the parameters and on the transaction.
        return ValidationExecutor.create().failFast()
                .with(new RefundParametersValidator(parameters))
                .with(new RefundTransactionValidator(transaction))
                .with(new RefundValidator(transaction, parameters));
    }
}
