/*
 * Runs the accessory jobs of the mock transaction provider end to end: connecting, updating and
 * disconnecting the mock reader, reading a card, and printing the receipt of a charge. Each job
 * reports to a listener that stores the result and counts down a latch. The test thread waits up
 * to 60 s on that latch before checking the final state. Further tests call a printing process's
 * accessory callbacks by hand with an accessory that another process connected. Others check that
 * a second connect is refused while one runs, and check the failures of an update after disconnect
 * and of a card read when the mock backend offers only offline transactions.
 */
package io.mpos.java;

import static io.mpos.java.MockTransactionProviderTest.MOCK_READER;
import static io.mpos.java.MockTransactionProviderTest.charge;
import static io.mpos.java.MockTransactionProviderTest.mockProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.process.DefaultPrintingProcess;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactionprovider.DefaultTransactionProvider;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Transaction;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Accessory jobs on the mock reader: connect, update, disconnect, read a card, print a receipt.
 */
public class AccessoryJobsTest {

    /** Records how an accessory process (connect, update, disconnect) ended. */
    static final class AccessoryOutcome implements AccessoryConnectListener, AccessoryUpdateListener, AccessoryDisconnectListener2 {
        /**
         * The latch and references pass the result from the callback thread to the test thread.
         * Both references are set before countDown, so a returning await sees them filled.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Accessory> accessory = new AtomicReference<>();
        final AtomicReference<AccessoryProcessDetails> details = new AtomicReference<>();

        @Override
        public void onStatusChanged(AccessoryProcess process, Accessory current, AccessoryProcessDetails info) {
        }

        @Override
        public void onCompleted(AccessoryProcess process, Accessory completed, AccessoryProcessDetails info) {
            accessory.set(completed);
            details.set(info);
            done.countDown();
        }

        /**
         * Fails the test if no completion arrives within 60 s; otherwise returns the final
         * details, while the accessory stays readable through its field.
         */
        AccessoryProcessDetails await() throws InterruptedException {
            assertTrue("accessory process did not complete", done.await(60, TimeUnit.SECONDS));
            return details.get();
        }
    }

    /**
     * Returns the accessory only after checking that the connect COMPLETED with a non-null
     * accessory; other tests use it to get a connected reader.
     */
    static Accessory connect(TransactionProvider provider) throws InterruptedException {
        AccessoryOutcome connected = new AccessoryOutcome();
        provider.getAccessoryModule().connectToAccessory(MOCK_READER, connected);
        assertEquals(AccessoryProcessDetailsState.COMPLETED, connected.await().getState());
        assertNotNull(connected.accessory.get());
        return connected.accessory.get();
    }

    @Test
    public void connectUpdateAndDisconnectTheMockReader() throws Exception {
        TransactionProvider provider = mockProvider();
        Accessory accessory = connect(provider);
        // One connected accessory here and none after the disconnect shows that the module's list
        // tracks both changes.
        assertEquals(1, provider.getAccessoryModule().getConnectedAccessories().size());

        AccessoryOutcome updated = new AccessoryOutcome();
        provider.getAccessoryModule().updateAccessory(accessory, updated);
        assertEquals(AccessoryProcessDetailsState.COMPLETED, updated.await().getState());

        AccessoryOutcome disconnected = new AccessoryOutcome();
        provider.getAccessoryModule().disconnectFromAccessory(accessory, disconnected);
        assertEquals(AccessoryProcessDetailsState.COMPLETED, disconnected.await().getState());
        assertTrue(provider.getAccessoryModule().getConnectedAccessories().isEmpty());
    }

    /**
     * Blocks until the card process completes and returns its final details whatever their state,
     * so callers check success or failure themselves.
     */
    static CardProcessDetails readCard(TransactionProvider provider) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<CardProcessDetails> result = new AtomicReference<>();
        provider.readCard(MOCK_READER, new ReadCardProcessListener() {
            @Override
            public void onStatusChanged(CardProcess process, CardProcessDetails details) {
            }

            @Override
            public void onCompleted(CardProcess process, CardProcessDetails details) {
                result.set(details);
                done.countDown();
            }
        });
        assertTrue("card process did not complete", done.await(60, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void readCardOnTheMockReader() throws Exception {
        // Only the final state is checked here, not the card details.
        assertEquals(CardProcessDetailsState.COMPLETED, readCard(mockProvider()).getState());
    }

    @Test
    public void printCustomerReceiptOfAChargeOnTheMockReader() throws Exception {
        TransactionProvider provider = mockProvider();
        // Printing needs an existing transaction, so one is charged first and then referred to by
        // its identifier.
        Transaction charged = charge(provider, "4.00");
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<PrintingProcessDetails> result = new AtomicReference<>();

        provider.printCustomerReceiptForTransaction(charged.getIdentifier(), MOCK_READER, new PrintingProcessListener() {
            @Override
            public void onStatusChanged(PrintingProcess process, PrintingProcessDetails details) {
            }

            @Override
            public void onCompleted(PrintingProcess process, PrintingProcessDetails details) {
                result.set(details);
                done.countDown();
            }
        });

        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals(PrintingProcessDetailsState.SENT_TO_PRINTER, result.get().getState());
    }

    /** A printing process registered on the provider, as every started one is; posted gets what it reports. */
    static DefaultPrintingProcess printingProcess(DefaultTransactionProvider provider, AtomicReference<PrintingProcessDetails> posted) {
        // Status changes and completion both write to posted, so any report at all from the
        // process leaves posted non-null.
        return new DefaultPrintingProcess(provider.getProvider(), provider.getProcessTracker(), MOCK_READER, new PrintingProcessListener() {
            @Override
            public void onStatusChanged(PrintingProcess process, PrintingProcessDetails details) {
                posted.set(details);
            }

            @Override
            public void onCompleted(PrintingProcess process, PrintingProcessDetails details) {
                posted.set(details);
            }
        });
    }

    @Test
    public void printingProcessDoesNotTakeTheAccessoryAnotherProcessConnected() throws Exception {
        DefaultTransactionProvider provider = (DefaultTransactionProvider) mockProvider();
        // The process is only constructed, never started, so every callback below comes from the
        // test itself.
        DefaultPrintingProcess printing = printingProcess(provider, new AtomicReference<>());
        Accessory other = connect(provider);

        // The process receives a connect success for an accessory it never asked for, and it must
        // not adopt that accessory.
        printing.onAccessoryConnectSuccess(other);

        assertNull(printing.getAccessory());
    }

    @Test
    public void anotherAccessorysCancelOrDisconnectFailureDoesNotEndThePrintingProcess() throws Exception {
        DefaultTransactionProvider provider = (DefaultTransactionProvider) mockProvider();
        AtomicReference<PrintingProcessDetails> posted = new AtomicReference<>();
        DefaultPrintingProcess printing = printingProcess(provider, posted);
        Accessory other = connect(provider);

        // Each of these callbacks concerns an accessory the printing process did not connect. If
        // the process reacted to any of them, it would post a status or a completion and set
        // posted.
        printing.onAccessoryCancelConnectSuccess(other);
        printing.onAccessoryCancelConnectFailure(other, new DefaultMposError(ErrorType.ACCESSORY_BUSY, "busy"));
        printing.onAccessoryDisconnectFailure(other, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "lost"));

        assertNull(posted.get());
    }

    @Test
    public void secondAccessoryProcessWhileConnectingIsRefusedAsBusy() throws Exception {
        TransactionProvider provider = mockProvider();
        AccessoryOutcome first = new AccessoryOutcome();
        // The first connect is left running; the second must be refused synchronously with an
        // exception, not through its listener.
        provider.getAccessoryModule().connectToAccessory(MOCK_READER, first);

        try {
            provider.getAccessoryModule().connectToAccessory(MOCK_READER, new AccessoryOutcome());
            fail("second connect was accepted");
        } catch (MposRuntimeException busy) {
            assertEquals(ErrorType.ACCESSORY_BUSY, busy.getError().getErrorType());
        }
        // Waiting for the first connect shows that the refused second one did not disturb it.
        assertEquals(AccessoryProcessDetailsState.COMPLETED, first.await().getState());
    }

    @Test
    public void updateOfADisconnectedAccessoryFails() throws Exception {
        TransactionProvider provider = mockProvider();
        Accessory accessory = connect(provider);
        AccessoryOutcome disconnected = new AccessoryOutcome();
        // Waits for the disconnect to finish, so the update finds the accessory disconnected
        // instead of racing the disconnect.
        provider.getAccessoryModule().disconnectFromAccessory(accessory, disconnected);
        disconnected.await();
        AccessoryOutcome updated = new AccessoryOutcome();

        provider.getAccessoryModule().updateAccessory(accessory, updated);

        assertEquals(AccessoryProcessDetailsState.FAILED, updated.await().getState());
        // The error type, not just FAILED, shows that the update failed because the accessory was
        // not connected.
        assertEquals(ErrorType.ACCESSORY_NOT_CONNECTED, updated.details.get().getError().getErrorType());
    }

    @Test
    public void readCardFailsWhenTheBackendDoesNotEnableLoyaltyCards() throws Exception {
        MockConfiguration configuration = DefaultMockConfiguration.getInstance();
        // The mock configuration is a shared singleton; enabling only offline transactions makes
        // the backend refuse the card read.
        configuration.setSupportedGatewayFeatures(EnumSet.of(MockConfiguration.GatewayFeature.OFFLINE_TRANSACTIONS));
        try {
            CardProcessDetails details = readCard(mockProvider());

            assertEquals(CardProcessDetailsState.FAILED, details.getState());
            assertEquals(ErrorType.SDK_FEATURE_NOT_ENABLED, details.getError().getErrorType());
        } finally {
            // Restored in finally because the singleton outlives this test, and the other tests
            // expect every feature to be enabled.
            configuration.setSupportedGatewayFeatures(EnumSet.allOf(MockConfiguration.GatewayFeature.class));
        }
    }
}
