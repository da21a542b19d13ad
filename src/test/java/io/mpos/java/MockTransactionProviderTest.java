/*
 * Drives the SDK's TransactionProvider end to end against the MOCK backend and mock reader:
 * charges, standalone refunds, refund, capture and tip amendments, lookup, query, receipt sending,
 * and the busy and concurrency rules. Each test gets a provider from mockProvider, which first
 * shortens the delays in the process-wide DefaultMockConfiguration instance. The test then starts
 * a process with one of the two listener classes and blocks on that listener's latch. Outcome
 * answers each interactive step so a card process runs unattended to onCompleted, while
 * AmendOutcome only records how an amendment ends. MOCK_READER, Outcome and mockProvider are also
 * used by the offline tests.
 */
package io.mpos.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * SDK public calls on the SDK's own mock backend (provider mode MOCK) and mock reader.
 */
public class MockTransactionProviderTest {

    /**
     * One parameter object is reused by every card test here and by the offline tests; it selects
     * the MOCK accessory family built with mocked().
     */
    static final AccessoryParameters MOCK_READER = new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build();

    /** Records how a process ended; answers signature requests as a signed receipt would. */
    static final class Outcome implements TransactionProcessWithRegistrationListener {
        /**
         * Counted down only in onCompleted, so await returns once the process has finished, not on
         * intermediate status changes.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Transaction> transaction = new AtomicReference<>();
        final AtomicReference<TransactionProcessDetails> details = new AtomicReference<>();

        /**
         * Registration and status updates are ignored; only the final transaction and details
         * matter to the assertions.
         */
        @Override
        public void onRegistered(TransactionProcess process, Transaction registered) {
        }

        @Override
        public void onStatusChanged(TransactionProcess process, Transaction current, TransactionProcessDetails processDetails) {
        }

        @Override
        public void onCustomerSignatureRequired(TransactionProcess process, Transaction current) {
            // Answers the signature step at once with a fixed three-byte array, so the process can
            // continue without a person at the reader.
            process.continueWithCustomerSignature(new byte[]{1, 2, 3}, true);
        }

        @Override
        public void onCustomerVerificationRequired(TransactionProcess process, Transaction current) {
            // The identity check is confirmed straight away, so a process that asks for it goes on
            // instead of waiting.
            process.continueWithCustomerIdentityVerified(true);
        }

        @Override
        public void onApplicationSelectionRequired(TransactionProcess process, Transaction current, List<ApplicationInformation> applications) {
            // Picks the first offered application, which lets selection proceed with no further
            // input.
            process.continueWithSelectedApplication(applications.get(0));
        }

        @Override
        public void onCompleted(TransactionProcess process, Transaction completed, TransactionProcessDetails processDetails) {
            transaction.set(completed);
            details.set(processDetails);
            done.countDown();
        }

        /**
         * Fails the test after 60 seconds without completion; otherwise it returns the transaction
         * that onCompleted stored before counting down, so it is visible here.
         */
        Transaction await() throws InterruptedException {
            assertTrue("process did not complete", done.await(60, TimeUnit.SECONDS));
            return transaction.get();
        }
    }

    /**
     * The mock reader and backend wait 500 and 700 ms at each step to look like real ones; tests
     * need not wait that long (shared by the pay server tests).
     */
    public static void shortMockDelays() {
        // These setters change the instance returned by getInstance, which every provider in the
        // JVM shares, so the short delays stay in force for all later tests too.
        DefaultMockConfiguration.getInstance().setDelayShort(20);
        DefaultMockConfiguration.getInstance().setDelayLong(30);
    }

    /**
     * Shortens the delays before creating the provider, then returns a new provider in MOCK mode
     * for the calling test.
     */
    static TransactionProvider mockProvider() {
        shortMockDelays();
        return Mpos.createTransactionProvider(ProviderMode.MOCK, "merchantIdentifier", "merchantSecretKey");
    }

    @Test
    public void chargeOnTheMockReaderIsApproved() throws Exception {
        TransactionProvider provider = mockProvider();
        TransactionParameters charge = new TransactionParameters.Builder()
                .charge(new BigDecimal("5.00"), Currency.EUR)
                .subject("test charge")
                .build();
        Outcome outcome = new Outcome();

        // This overload takes no process parameters, so no extra steps such as asking for a tip
        // are added.
        provider.startTransaction(charge, MOCK_READER, outcome);

        Transaction transaction = outcome.await();
        assertNotNull(transaction);
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        // The transaction status and the process details state are separate values, and each must
        // report APPROVED.
        assertEquals(TransactionProcessDetailsState.APPROVED, outcome.details.get().getState());
    }

    /** Records how an amendment (refund, capture, tip adjustment) ended. */
    static final class AmendOutcome implements BasicTransactionProcessListener {
        /**
         * Same latch-and-reference scheme as Outcome; the basic listener interface has no
         * interactive steps to answer.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Transaction> transaction = new AtomicReference<>();
        final AtomicReference<TransactionProcessDetails> details = new AtomicReference<>();

        @Override
        public void onStatusChanged(TransactionProcess process, Transaction current, TransactionProcessDetails processDetails) {
        }

        @Override
        public void onCompleted(TransactionProcess process, Transaction completed, TransactionProcessDetails processDetails) {
            transaction.set(completed);
            details.set(processDetails);
            done.countDown();
        }

        /**
         * Returns the details rather than the transaction because callers check the process state
         * first; the transaction can still be read from its field.
         */
        TransactionProcessDetails await() throws InterruptedException {
            assertTrue("amendment did not complete", done.await(60, TimeUnit.SECONDS));
            return details.get();
        }
    }

    /**
     * Runs a full charge and returns it so amendment tests have an identifier to refer to. It
     * asserts APPROVED itself, so a failed charge stops the test here rather than later in the
     * amendment.
     */
    static Transaction charge(TransactionProvider provider, String amount) throws InterruptedException {
        TransactionParameters charge = new TransactionParameters.Builder()
                .charge(new BigDecimal(amount), Currency.EUR)
                .subject("test charge")
                .build();
        Outcome outcome = new Outcome();
        provider.startTransaction(charge, MOCK_READER, outcome);
        Transaction transaction = outcome.await();
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        return transaction;
    }

    @Test
    public void refundOfAChargeIsApproved() throws Exception {
        TransactionProvider provider = mockProvider();
        Transaction charged = charge(provider, "7.00");
        AmendOutcome outcome = new AmendOutcome();

        // The refund names the earlier charge by identifier only; amendTransaction takes no reader
        // because it works on an existing transaction.
        provider.amendTransaction(new TransactionParameters.Builder().refund(charged.getIdentifier()).build(), outcome);

        assertEquals(TransactionProcessDetailsState.APPROVED, outcome.await().getState());
        // The refund shows up in the refund details of the transaction handed to onCompleted, and
        // the first refund transaction listed must be of type REFUND.
        assertEquals(TransactionType.REFUND, outcome.transaction.get().getRefundDetails().getRefundTransactions().get(0).getType());
    }

    @Test
    public void tipAdjustmentOfAChargeIsApproved() throws Exception {
        TransactionProvider provider = mockProvider();
        Transaction charged = charge(provider, "8.00");
        AmendOutcome outcome = new AmendOutcome();

        // adjustTip names the charge and a tip of 1.00 EUR; only the process state is checked, not
        // the new amount.
        provider.amendTransaction(new TransactionParameters.Builder().adjustTip(charged.getIdentifier(), new BigDecimal("1.00"), Currency.EUR).build(), outcome);

        assertEquals(TransactionProcessDetailsState.APPROVED, outcome.await().getState());
    }

    @Test
    public void lookupAndQueryAnswerThroughTheTransactionModule() throws Exception {
        TransactionProvider provider = mockProvider();
        Transaction charged = charge(provider, "9.00");

        CountDownLatch looked = new CountDownLatch(1);
        AtomicReference<String> lookedUp = new AtomicReference<>();
        AtomicReference<MposError> lookupError = new AtomicReference<>();
        // The callback receives the identifier, the transaction and an error; only the identifier
        // and the error are kept for the assertions.
        provider.getTransactionModule().lookupTransaction(charged.getIdentifier(), (identifier, transaction, error) -> {
            lookedUp.set(identifier);
            lookupError.set(error);
            looked.countDown();
        });
        assertTrue(looked.await(60, TimeUnit.SECONDS));
        assertEquals(charged.getIdentifier(), lookedUp.get());
        assertNull(lookupError.get());

        CountDownLatch queried = new CountDownLatch(1);
        AtomicReference<List<Transaction>> found = new AtomicReference<>();
        // A filter built with defaults; the test only requires a non-null list, not that the
        // earlier charge is in it.
        provider.getTransactionModule().queryTransactions(new FilterParameters.Builder().build(), (filter, ascending, offset, limit, transactions, error) -> {
            found.set(transactions);
            queried.countDown();
        });
        assertTrue(queried.await(60, TimeUnit.SECONDS));
        assertNotNull(found.get());
    }

    @Test
    public void captureOfAnAuthorizedChargeIsApproved() throws Exception {
        TransactionProvider provider = mockProvider();
        Outcome authorized = new Outcome();
        // autoCapture(false) leaves the approved charge uncaptured, which the next assertion
        // checks and which the capture below needs as its starting point.
        provider.startTransaction(new TransactionParameters.Builder().charge(new BigDecimal("11.00"), Currency.EUR).autoCapture(false).build(), MOCK_READER, authorized);
        Transaction charged = authorized.await();
        assertEquals(TransactionStatus.APPROVED, charged.getStatus());
        assertFalse(charged.isCaptured());
        AmendOutcome outcome = new AmendOutcome();

        provider.amendTransaction(new TransactionParameters.Builder().capture(charged.getIdentifier()).build(), outcome);

        assertEquals(TransactionProcessDetailsState.APPROVED, outcome.await().getState());
        // The transaction given to onCompleted of the capture must now report itself captured.
        assertTrue(outcome.transaction.get().isCaptured());
    }

    @Test
    public void askForTipStepAddsTheTipToTheCharge() throws Exception {
        TransactionProvider provider = mockProvider();
        TransactionParameters charge = new TransactionParameters.Builder().charge(new BigDecimal("20.00"), Currency.EUR).build();
        // The ask-for-tip step is given 1.50 on a 20.00 charge, so the asserted amount is 20.00 +
        // 1.50 = 21.50 with 1.50 as the included tip.
        TransactionProcessParameters steps = new TransactionProcessParameters.Builder().addAskForTipStep(new BigDecimal("1.50")).build();
        Outcome outcome = new Outcome();

        provider.startTransaction(charge, MOCK_READER, steps, outcome);

        Transaction transaction = outcome.await();
        assertEquals(TransactionStatus.APPROVED, transaction.getStatus());
        // compareTo is used because BigDecimal.equals also compares scale, so 21.5 and 21.50 would
        // not be equal.
        assertEquals(0, new BigDecimal("21.50").compareTo(transaction.getAmount()));
        assertEquals(0, new BigDecimal("1.50").compareTo(transaction.getDetails().getIncludedTipAmount()));
    }

    @Test
    public void standaloneRefundOnTheMockReaderIsApproved() throws Exception {
        TransactionProvider provider = mockProvider();
        Outcome outcome = new Outcome();

        // A standalone refund is built from an amount and currency rather than an identifier, so
        // it runs as a new card process through the reader and Outcome.
        provider.startTransaction(new TransactionParameters.Builder().refund(new BigDecimal("2.00"), Currency.EUR).build(), MOCK_READER, outcome);

        assertEquals(TransactionStatus.APPROVED, outcome.await().getStatus());
    }

    /** The mock gateway's decline amount declines a card refund too (the shared mock configuration is reset after). */
    @Test
    public void standaloneRefundDeclinedByTheGateway() throws Exception {
        Outcome outcome = new Outcome();
        try {
            mockProvider().startTransaction(new TransactionParameters.Builder().refund(new BigDecimal("114.99"), Currency.EUR).build(), MOCK_READER, outcome);

            assertEquals(TransactionStatus.DECLINED, outcome.await().getStatus());
            assertEquals(TransactionProcessDetailsState.DECLINED, outcome.details.get().getState());
        } finally {
            ((DefaultMockConfiguration) DefaultMockConfiguration.getInstance()).applyAmount(new BigDecimal("106"));
        }
    }

    @Test
    public void sendCustomerReceiptOfACharge() throws Exception {
        TransactionProvider provider = mockProvider();
        Transaction charged = charge(provider, "13.00");
        CountDownLatch sent = new CountDownLatch(1);
        AtomicReference<String> sentFor = new AtomicReference<>();
        AtomicReference<MposError> sendError = new AtomicReference<>();

        // The receipt for the charge is sent by identifier to the given address, and the callback
        // reports which identifier it acted on.
        provider.getTransactionModule().sendCustomerReceiptForTransaction(charged.getIdentifier(), "customer@example.com", (identifier, error) -> {
            sentFor.set(identifier);
            sendError.set(error);
            sent.countDown();
        });

        assertTrue(sent.await(60, TimeUnit.SECONDS));
        assertNull(sendError.get());
        assertEquals(charged.getIdentifier(), sentFor.get());
    }

    @Test
    public void walletChargeIgnoresAnotherTransactionAwaitingCompletion() throws Exception {
        TransactionProvider provider = mockProvider();
        TransactionParameters charge = new TransactionParameters.Builder().charge(new BigDecimal("13.00"), Currency.EUR).build();
        // A wallet account with a shopper identifier read from a QR code takes the place of the
        // reader, so this process runs without a card accessory.
        AccountParameters wallet = new AccountParameters.Builder().wallet().alipay()
                .shopperAccountIdentifier(PaymentDetailsSource.QR_CODE, "shopper").build();
        AtomicReference<TransactionProcessDetailsStateDetails> afterOther = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);

        provider.startTransaction(charge, wallet, new BasicTransactionProcessWithRegistrationListener() {
            @Override
            public void onRegistered(TransactionProcess process, Transaction registered) {
                // Another transaction on the same provider reaches AWAITING_COMPLETION while the
                // wallet charge runs.
                DefaultTransaction other = new DefaultTransaction(new BigDecimal("1.00"), Currency.EUR, TransactionType.CHARGE);
                // This DefaultTransaction belongs to no process on the provider; only its
                // identifier and state are set before the state change is propagated.
                other.setIdentifier("another transaction");
                other.propagateStateChange(TransactionState.AWAITING_COMPLETION);
                // Taken inside onRegistered right after the other transaction's state change; the
                // final assertion requires INITIALIZED here.
                afterOther.set(process.getDetails().getStateDetails());
            }

            @Override
            public void onStatusChanged(TransactionProcess process, Transaction current, TransactionProcessDetails processDetails) {
            }

            @Override
            public void onCompleted(TransactionProcess process, Transaction completed, TransactionProcessDetails processDetails) {
                done.countDown();
            }
        });

        assertTrue("wallet charge did not complete", done.await(60, TimeUnit.SECONDS));
        assertEquals(TransactionProcessDetailsStateDetails.INITIALIZED, afterOther.get());
    }

    @Test
    public void secondCardProcessWhileOneRunsIsRefusedAsBusy() throws Exception {
        TransactionProvider provider = mockProvider();
        TransactionParameters charge = new TransactionParameters.Builder().charge(new BigDecimal("14.00"), Currency.EUR).build();
        Outcome first = new Outcome();
        // The first process is started but not awaited, so it is still running when the second
        // start is tried.
        provider.startTransaction(charge, MOCK_READER, first);

        try {
            // The refusal comes as an MposRuntimeException thrown from startTransaction rather
            // than through the listener; reaching fail means the second start was accepted.
            provider.startTransaction(charge, MOCK_READER, new Outcome());
            fail("second card process was accepted");
        } catch (MposRuntimeException busy) {
            assertEquals(ErrorType.TRANSACTION_BUSY, busy.getError().getErrorType());
        }
        // The refused attempt must leave the first process alone, and that process must still
        // complete approved.
        assertEquals(TransactionStatus.APPROVED, first.await().getStatus());
    }

    @Test
    public void twoQueriesAtOnceEachGetTheirOwnResult() throws Exception {
        TransactionProvider provider = mockProvider();
        // One count per query; the separate references check that each callback got the result for
        // its own filter and not the other's.
        CountDownLatch queried = new CountDownLatch(2);
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        provider.getTransactionModule().queryTransactions(new FilterParameters.Builder().customIdentifier("first").build(), (filter, ascending, offset, limit, transactions, error) -> {
            first.set(transactions.get(0).getCustomIdentifier());
            queried.countDown();
        });
        provider.getTransactionModule().queryTransactions(new FilterParameters.Builder().customIdentifier("second").build(), (filter, ascending, offset, limit, transactions, error) -> {
            second.set(transactions.get(0).getCustomIdentifier());
            queried.countDown();
        });

        assertTrue(queried.await(60, TimeUnit.SECONDS));
        assertEquals("first", first.get());
        assertEquals("second", second.get());
    }
}
