/*
 * Builds approved signature charges of 108.2 EUR and checks what MockReceiptFactory puts on their
 * receipts. signedCharge marks the payment details as verified by signature and sets the signature
 * type through PaymentDetailsSignatureWrapper. The tests then compare merchant and customer
 * receipts, the ON_RECEIPT and DIGITAL signature types, and the online and OFFLINE modes.
 */
package io.mpos.mock.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.platform.android.ResourceAssetsLoader;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** The receipts of a MOCK charge, printed or sent back with the transaction. */
public class MockReceiptFactoryTest {

    /**
     * Runs once before any test in the class, so the shared AssetsHandler has a loader by the time
     * receipts are built.
     */
    @BeforeClass
    public static void loadAssets() {
        AssetsHandler.init(new ResourceAssetsLoader());
    }

    private static DefaultTransaction signedCharge(PaymentDetailsSignatureWrapper.SignatureType type) {
        DefaultTransaction charge = new DefaultTransaction(new BigDecimal("108.2"), Currency.EUR, TransactionType.CHARGE);
        charge.setStatus(TransactionStatus.APPROVED);
        // The cast assumes the transaction holds the DefaultPaymentDetails implementation; any
        // other type would throw ClassCastException here.
        DefaultPaymentDetails details = (DefaultPaymentDetails) charge.getPaymentDetails();
        details.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
        // The wrapper is thrown away right after, so the type has to be stored in the details, and
        // the receipts below depend on that.
        new PaymentDetailsSignatureWrapper(details).setType(type);
        return charge;
    }

    @Test
    public void onlyTheMerchantReceiptOfASignatureOnReceiptGetsASignatureLine() {
        MockReceiptFactory factory = new MockReceiptFactory();
        DefaultTransaction onReceipt = signedCharge(PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT);
        Receipt merchant = factory.createMerchantReceipt(Locale.US, onReceipt);

        assertTrue(merchant.isSignatureLineRequired());
        // The 108.2 amount is shown with two fraction digits and the currency code, giving "108.20
        // EUR".
        assertEquals("108.20 EUR", merchant.getAmountAndCurrency().getValue());
        assertFalse(factory.createCustomerReceipt(Locale.US, onReceipt).isSignatureLineRequired());
        // With a DIGITAL signature even the merchant receipt needs no line to sign on.
        assertFalse(factory.createMerchantReceipt(Locale.US,
                signedCharge(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL)).isSignatureLineRequired());
    }

    @Test
    public void offlineReceiptCarriesNoOnlineClearingLines() {
        DefaultTransaction charge = signedCharge(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL);
        MockReceiptFactory factory = new MockReceiptFactory();
        // An online charge carries 4 clearing lines. The same transaction object is then switched
        // to OFFLINE and rebuilt, so the drop to 1 line comes only from the mode.
        assertEquals(4, factory.createCustomerReceipt(Locale.US, charge).getClearingDetails().size());
        charge.setMode(TransactionMode.OFFLINE);
        assertEquals(1, factory.createCustomerReceipt(Locale.US, charge).getClearingDetails().size());
    }
}
