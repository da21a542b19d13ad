/*
 * Runs a 5.00 EUR charge end to end on the mock reader under Robolectric, through the provider
 * that the Android entry point builds. The Outcome listener answers each prompt at once
 * (signature, identity check, first application), so the flow never waits for input. It records
 * the completed transaction and flags any event that arrives off the main looper. The test pumps
 * the main looper until completion or a one-minute deadline. It then checks that the charge was
 * approved and that no event ran on another thread.
 */
package io.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.java.MockTransactionProviderTest;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android entry under Robolectric: a charge on the mock reader through the transaction
 * provider that the Android entry builds, its events dispatched on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMposTest {

    /** Records how the process ended and on which thread its events came. */
    static final class Outcome implements TransactionProcessWithRegistrationListener {
        Transaction transaction;
        TransactionProcessDetails details;
        boolean offMainThread;

        /**
         * Uses |= so that one off-main event keeps the flag set, even if later events arrive on
         * the main looper.
         */
        private void onEvent() {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
        }

        @Override
        public void onRegistered(TransactionProcess process, Transaction registered) {
            onEvent();
        }

        @Override
        public void onStatusChanged(TransactionProcess process, Transaction current, TransactionProcessDetails processDetails) {
            onEvent();
        }

        @Override
        public void onCustomerSignatureRequired(TransactionProcess process, Transaction current) {
            onEvent();
            // Any bytes will do as the signature for the mock reader; answering here keeps the
            // process from waiting for a signature.
            process.continueWithCustomerSignature(new byte[]{1, 2, 3}, true);
        }

        @Override
        public void onCustomerVerificationRequired(TransactionProcess process, Transaction current) {
            onEvent();
            process.continueWithCustomerIdentityVerified(true);
        }

        @Override
        public void onApplicationSelectionRequired(TransactionProcess process, Transaction current, List<ApplicationInformation> applications) {
            onEvent();
            // Picks the first offered application, which assumes the list is never empty when
            // selection is asked for.
            process.continueWithSelectedApplication(applications.get(0));
        }

        @Override
        public void onCompleted(TransactionProcess process, Transaction completed, TransactionProcessDetails processDetails) {
            onEvent();
            // The polling loop stops as soon as transaction is set; details is set in the same
            // callback, so it is filled before the loop reads it.
            transaction = completed;
            details = processDetails;
        }
    }

    @Test
    public void chargeOnTheMockReaderIsApprovedOnTheMainLooper() throws Exception {
        MockTransactionProviderTest.shortMockDelays();
        TransactionProvider provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.MOCK, "merchantIdentifier", "merchantSecretKey");
        TransactionParameters charge = new TransactionParameters.Builder()
                .charge(new BigDecimal("5.00"), Currency.EUR)
                .subject("test charge")
                .build();
        Outcome outcome = new Outcome();

        provider.startTransaction(charge, new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build(), outcome);

        // Work posted to the main looper runs here only when the test idles the looper. Without
        // idle() the listener would never be called, and the loop would run out its 60 s.
        long deadline = System.currentTimeMillis() + 60_000;
        while (outcome.transaction == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("charge did not complete", outcome.transaction);
        assertEquals(TransactionStatus.APPROVED, outcome.transaction.getStatus());
        assertEquals(TransactionProcessDetailsState.APPROVED, outcome.details.getState());
        assertFalse("listener ran off the main looper", outcome.offMainThread);
    }
}
