/*
 * Builds receipts with ReceiptFactory, using US localization loaded through the resource assets
 * loader and a new OfflineConfiguration. The transaction is an accepted chip VISA charge of 108.2
 * EUR verified by signature. The tests check which copy gets a signature line for each signature
 * type, and how the amount and scheme lines are formatted and labelled.
 */
package io.mpos.internal.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.mpos.platform.android.ResourceAssetsLoader;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;

/** Receipts of offline charges are built by the SDK itself from the synchronized configuration. */
public class ReceiptFactoryTest {

    private static ReceiptFactory factory() {
        // The handler is initialized before getInstance is used; factory() does this on every
        // call, so every factory finds it set up.
        AssetsHandler.init(new ResourceAssetsLoader());
        return new ReceiptFactory(Locale.US, new ReceiptAssetsLoader(AssetsHandler.getInstance()).loadReceiptLocalization(Locale.US),
                new OfflineConfiguration());
    }

    private static DefaultTransaction acceptedChipCharge(PaymentDetailsSignatureWrapper.SignatureType signature) {
        // The amount has one decimal place, so the expected 108.20 EUR shows that the receipt pads
        // it to two.
        DefaultTransaction charge = new DefaultTransaction(new BigDecimal("108.2"), Currency.EUR, TransactionType.CHARGE);
        charge.setStatus(TransactionStatus.ACCEPTED);
        // The cast assumes that a DefaultTransaction's payment details are a
        // DefaultPaymentDetails.
        DefaultPaymentDetails details = (DefaultPaymentDetails) charge.getPaymentDetails();
        details.setSource(PaymentDetailsSource.ICC);
        details.setScheme(PaymentDetailsScheme.VISA);
        details.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
        new PaymentDetailsSignatureWrapper(details).setType(signature);
        return charge;
    }

    @Test
    public void merchantCopyOfASignatureOnReceiptGetsTheSignatureLine() {
        DefaultTransaction charge = acceptedChipCharge(PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT);
        Receipt merchant = factory().createMerchantReceipt(charge);
        // Only the merchant copy of an ON_RECEIPT signature needs a line to sign on; the customer
        // copy does not, and neither does a DIGITAL signature.
        assertTrue(merchant.isSignatureLineRequired());
        assertFalse(factory().createCustomerReceipt(charge).isSignatureLineRequired());
        assertFalse(factory().createMerchantReceipt(acceptedChipCharge(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL))
                .isSignatureLineRequired());
    }

    @Test
    public void amountAndSchemeLinesAreFormattedAndLabelled() {
        Receipt receipt = factory().createCustomerReceipt(acceptedChipCharge(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL));
        assertEquals("108.20 EUR", receipt.getAmountAndCurrency().getValue());
        assertEquals("Amount and currency", receipt.getAmountAndCurrency().getLabel());
        boolean schemeNamed = false;
        for (ReceiptLineItem item : receipt.getPaymentDetails()) {
            // Scans all payment detail lines for the scheme's display name instead of relying on
            // the line's position.
            schemeNamed |= "Visa".equals(item.getValue());
        }
        assertTrue(schemeNamed);
    }
}
