/*
 * Starts one test server for the whole class and runs each pay-server job as a P3 exchange over a
 * fresh client, mostly logged in first. Each test checks statuses, process states and the returned
 * transaction data. The helpers exchange, last, executeApproved and amend are shared with other
 * test classes in the package. exchange keeps every message of a request, updates included, while
 * Client.request keeps only the final one. The test that changes the shared mock configuration
 * restores short delays before returning, since the server and its mock device outlive each test.
 */
package io.sydatra.payserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageStatus;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.builder.request.DeviceRequestBuilder;
import io.sydatra.payserver.bridge.model.message.builder.request.RootRequestBuilder;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestParameters;
import io.sydatra.payserver.bridge.model.message.transaction.TransactionData;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.sydatra.payserver.bridge.model.server.DeviceInformation;
import io.sydatra.payserver.bridge.model.server.DeviceType;

import io.mpos.java.MockTransactionProviderTest;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.server.AbortStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pay server's jobs through its own modules and pipeline, over FRAMED_TCP and WEBSOCKET,
 * with the MOCK device and provider mode MOCK.
 */
public class PayServerTest {

    /**
     * One server serves all tests; each test opens and closes its own client connection.
     */
    private static P3TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // An empty settings block leaves the configuration with just the two endpoints and the
        // MOCK device.
        server = new P3TestServer("");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * The configuration's single MOCK device must come back with identifier mock, type MOCK and
     * resource devices/mock.
     */
    private static void assertMockDevice(List<DeviceInformation> devices) {
        assertEquals(1, devices.size());
        assertEquals("mock", devices.get(0).getIdentifier());
        assertEquals(DeviceType.MOCK, devices.get(0).getType());
        assertEquals("devices/mock", devices.get(0).getResource());
    }

    /**
     * Shared by both transports, so the same login and device checks run over framed TCP and over
     * WebSocket.
     */
    private void loginThenGetDevices(boolean webSocket) throws Exception {
        try (P3TestServer.Client client = server.connect(webSocket)) {
            // The login response already lists the devices, and GET_DEVICES must return the same
            // single device.
            MasterMessage login = client.request(P3TestServer.login(), MessageType.LOGIN_MERCHANT_RESPONSE);
            assertEquals(String.valueOf(login.getError()), MessageStatus.OK, login.getStatus());
            assertMockDevice(login.getLoginMerchantResponse().getDevices());
            MasterMessage response = client.request(new RootRequestBuilder().tag("devices").getDevices().build(), MessageType.GET_DEVICES_RESPONSE);
            assertEquals(MessageStatus.OK, response.getStatus());
            // The response carries the request's tag back.
            assertEquals("devices", response.getTag());
            assertMockDevice(response.getGetDevicesResponse().getDevices());
        }
    }

    @Test
    public void loginMerchantThenGetDevicesOverFramedTcp() throws Exception {
        loginThenGetDevices(false);
    }

    @Test
    public void loginMerchantThenGetDevicesOverWebSocket() throws Exception {
        loginThenGetDevices(true);
    }

    /**
     * The custom identifier embeds the amount, for example "custom-10.00" for a charge of 10.00.
     */
    static TransactionParameters charge(String amount) {
        return new TransactionParameters.Builder().charge(new BigDecimal(amount), Currency.EUR).subject("Test charge").customIdentifier("custom-" + amount).build();
    }

    /**
     * Sends the request and collects every message answering it until the one of the final type.
     */
    static List<MasterMessage> exchange(P3TestServer.Client client, MasterMessage request, MessageType finalType) throws Exception {
        client.send(request);
        // Collects updates as well as the final response, so callers can check their order.
        List<MasterMessage> messages = new ArrayList<>();
        MasterMessage message;
        // Reads until the final type or UNKNOWN_RESPONSE, so a rejected request still ends the
        // loop. If neither arrives, the client's read timeout ends it with an exception.
        do {
            message = client.receive();
            messages.add(message);
        } while (message.getType() != finalType && message.getType() != MessageType.UNKNOWN_RESPONSE);
        return messages;
    }

    /**
     * The list is never empty here, because exchange adds at least one message.
     */
    static MasterMessage last(List<MasterMessage> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void walletPaymentWithAccountParameters() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(true)) {
            // A wallet payment sent on the root request, without a device, identified by a shopper
            // account read from a QR code.
            AccountParameters accountParameters = new AccountParameters.Builder().wallet().alipay()
                    .shopperAccountIdentifier(PaymentDetailsSource.QR_CODE, "shopper").build();
            MasterMessage response = last(exchange(client, new RootRequestBuilder().tag("wallet")
                    .executeTransaction(charge("13.00"), accountParameters).build(), MessageType.EXECUTE_TRANSACTION_RESPONSE));
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            // Only a state must be present; which state the wallet charge reaches is not checked.
            assertNotNull(response.getExecuteTransactionResponse().getState());
        }
    }

    @Test
    public void queryTransactions() throws Exception {
        // A root request, so no device is named.
        try (P3TestServer.Client client = server.loggedIn(false)) {
            MasterMessage response = client.request(new RootRequestBuilder().tag("query").queryTransactions().build(),
                    MessageType.QUERY_TRANSACTIONS_RESPONSE);
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            // Only the presence of a list is checked, not its content.
            assertNotNull(response.getQueryTransactionsResponse().getTransactions());
        }
    }

    @Test
    public void synchronizeConfiguration() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            MasterMessage response = client.request(new RootRequestBuilder().tag("sync").synchronizeConfiguration().build(),
                    MessageType.SYNCHRONIZE_CONFIGURATION_RESPONSE);
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            // The configuration details must include an offline mode value.
            assertNotNull(response.getSynchronizeConfigurationResponse().getConfigurationDetails().getOfflineMode());
        }
    }

    /** Without a login there is no SDK provider, and a device the config lacks has none either. */
    @Test
    public void requestsNeedALoginAndAConfiguredDevice() throws Exception {
        try (P3TestServer.Client client = server.connect(false)) {
            // Before any login, the server answers with an error that tells the developer to log
            // in.
            MasterMessage response = client.request(new RootRequestBuilder().tag("query").queryTransactions().build(),
                    MessageType.QUERY_TRANSACTIONS_RESPONSE);
            assertEquals(MessageStatus.ERROR, response.getStatus());
            assertEquals("Are you logged in?", response.getError().getDeveloperInfo());

            // Logs in on the same connection, so the next error can only come from the device
            // identifier.
            client.request(P3TestServer.login(), MessageType.LOGIN_MERCHANT_RESPONSE);
            // After the login, a device identifier missing from the configuration is refused with
            // its own hint.
            response = client.request(new DeviceRequestBuilder("nope").tag("unknown-device")
                    .executeTransaction(charge("1.00"), TransactionMode.ONLINE).build(), MessageType.EXECUTE_TRANSACTION_RESPONSE);
            assertEquals(MessageStatus.ERROR, response.getStatus());
            assertEquals("Is the device correct and are you logged in?", response.getError().getDeveloperInfo());
        }
    }

    /**
     * Requires an OK, APPROVED response preceded by at least one message, the first of which must
     * be an execute update. Returns the transaction from the response.
     */
    static TransactionData executeApproved(P3TestServer.Client client, MasterMessage request) throws Exception {
        List<MasterMessage> messages = exchange(client, request, MessageType.EXECUTE_TRANSACTION_RESPONSE);
        MasterMessage response = last(messages);
        assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
        assertEquals(TransactionProcessDetailsState.APPROVED, response.getExecuteTransactionResponse().getState());
        assertTrue("updates come before the response", messages.size() > 1);
        assertEquals(MessageType.EXECUTE_TRANSACTION_UPDATE, messages.get(0).getType());
        return response.getExecuteTransactionResponse().getTransaction();
    }

    @Test
    public void chargeOnTheMockDeviceSendsUpdatesThenTheResponse() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            TransactionData transaction = executeApproved(client, new DeviceRequestBuilder("mock").tag("charge")
                    .executeTransaction(charge("10.00"), TransactionMode.ONLINE).build());
            // BigDecimal equals also compares scale, so the amount must come back as 10.00 and not
            // 10.0.
            assertEquals(new BigDecimal("10.00"), transaction.getAmount());
            assertNotNull(transaction.getIdentifier());
        }
    }

    @Test
    public void chargeWithAnAskForTipStep() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            // The ask-for-tip step is given 1.00. The 12.00 charge must end at 13.00, compared by
            // value so that the scale may differ.
            TransactionProcessParameters processParameters = new TransactionProcessParameters.Builder().addAskForTipStep(new BigDecimal("1.00")).build();
            TransactionData transaction = executeApproved(client, new DeviceRequestBuilder("mock").tag("tip")
                    .executeTransaction(charge("12.00"), TransactionMode.ONLINE).processParameters(processParameters).build());
            assertEquals(0, new BigDecimal("13.00").compareTo(transaction.getAmount()));
        }
    }

    @Test
    public void getTransactionAfterACharge() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(true)) {
            TransactionData charged = executeApproved(client, new DeviceRequestBuilder("mock").tag("charge-get")
                    .executeTransaction(charge("14.00"), TransactionMode.ONLINE).build());
            // Looks the charge up online by the identifier its approval returned, over the same
            // WebSocket connection.
            MasterMessage response = client.request(new RootRequestBuilder().tag("get").getTransaction(charged.getIdentifier(), TransactionMode.ONLINE).build(),
                    MessageType.GET_TRANSACTION_RESPONSE);
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            // The found transaction must carry the same identifier as the one charged.
            assertEquals(charged.getIdentifier(), response.getGetTransactionResponse().getTransaction().getIdentifier());
        }
    }

    @Test
    public void amendTransactionRefundsACharge() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            TransactionData charged = executeApproved(client, new DeviceRequestBuilder("mock").tag("charge-amend")
                    .executeTransaction(charge("15.00"), TransactionMode.ONLINE).build());
            // Refunds the full 15.00 of the charge by referencing its identifier.
            MasterMessage response = amend(client, TransactionMode.ONLINE,
                    new TransactionParameters.Builder().refund(charged.getIdentifier()).amountAndCurrency(new BigDecimal("15.00"), Currency.EUR).build());
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            assertEquals(TransactionProcessDetailsState.APPROVED, response.getAmendTransactionResponse().getState());
        }
    }

    static MasterMessage amend(P3TestServer.Client client, TransactionMode mode, TransactionParameters parameters) throws Exception {
        // The tag is "amend-" plus the parameters type, so each kind of amendment gets its own
        // tag.
        return last(exchange(client, new RootRequestBuilder().tag("amend-" + parameters.getParametersType()).amendTransaction(mode, parameters).build(),
                MessageType.AMEND_TRANSACTION_RESPONSE));
    }

    @Test
    public void chargeBySessionIdentifier() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            TransactionData transaction = executeApproved(client, new DeviceRequestBuilder("mock").tag("session")
                    .executeTransaction("mock-session").build());
            assertEquals(TransactionType.CHARGE, transaction.getType());
        }
    }

    /** The SDK rejects an empty session identifier; the connection's next charge still runs. */
    @Test
    public void emptySessionIdentifierIsRefused() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            // PARAMETER_INVALID appears in the error info.
            MasterMessage response = client.request(new DeviceRequestBuilder("mock").tag("empty-session").executeTransaction("").build(),
                    MessageType.EXECUTE_TRANSACTION_RESPONSE);
            assertEquals(MessageStatus.ERROR, response.getStatus());
            assertTrue(response.getError().getInfo(), response.getError().getInfo().contains("PARAMETER_INVALID"));
            // The approved charge afterwards shows that the refusal left the connection usable.
            executeApproved(client, new DeviceRequestBuilder("mock").tag("after-empty").executeTransaction(charge("20.00"), TransactionMode.ONLINE).build());
        }
    }

    /** A session identifier and transaction parameters together break the request's constraint. */
    @Test
    public void sessionIdentifierWithTransactionParametersIsInvalid() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            MasterMessage request = new DeviceRequestBuilder("mock").tag("both").executeTransaction("mock-session").build();
            // The builder sets only the session identifier, so the parameters are added to the
            // built message directly to set both.
            request.getExecuteTransactionRequest().setTransactionParameters(
                    ExecuteTransactionRequestParameters.createExecuteTransactionRequestParametersFromTransactionParameters(charge("21.00")));
            MasterMessage response = client.request(request, MessageType.EXECUTE_TRANSACTION_RESPONSE);
            // The server answers a constraint failure with MESSAGE_PROCESSING_ERROR and info
            // beginning "Invalid message: ".
            assertEquals("MESSAGE_PROCESSING_ERROR", response.getError().getType());
            assertTrue(response.getError().getInfo(), response.getError().getInfo().startsWith("Invalid message: "));
            // A valid charge after the invalid message must still be approved on the same
            // connection.
            executeApproved(client, new DeviceRequestBuilder("mock").tag("after-both").executeTransaction(charge("22.00"), TransactionMode.ONLINE).build());
        }
    }

    /** The login and amend payloads' own constraints answer an invalid message naming the field. */
    @Test
    public void loginAndAmendPayloadsAreValidated() throws Exception {
        // Starts without a login. The two bad logins are answered with errors naming their fields,
        // and a valid login then lets the amend checks run.
        try (P3TestServer.Client client = server.connect(false)) {
            MasterMessage blankMerchant = P3TestServer.login();
            // A blank merchant identifier and a null provider mode each fail on their own field
            // path.
            blankMerchant.getLoginMerchantRequest().setMerchantIdentifier("");
            assertInvalid(client.request(blankMerchant, MessageType.LOGIN_MERCHANT_RESPONSE), "loginMerchantRequest.merchantIdentifier");
            MasterMessage noMode = P3TestServer.login();
            noMode.getLoginMerchantRequest().setProviderMode(null);
            assertInvalid(client.request(noMode, MessageType.LOGIN_MERCHANT_RESPONSE), "loginMerchantRequest.providerMode");
            // Neither bad login blocks a correct one on the same connection.
            assertEquals(MessageStatus.OK, client.request(P3TestServer.login(), MessageType.LOGIN_MERCHANT_RESPONSE).getStatus());

            TransactionParameters refund = new TransactionParameters.Builder().refund("tx").amountAndCurrency(new BigDecimal("1.00"), Currency.EUR).build();
            MasterMessage noParameters = new RootRequestBuilder().tag("amend-none").amendTransaction(TransactionMode.ONLINE, refund).build();
            // Null parameters fail on their own nested field path.
            noParameters.getAmendTransactionRequest().setTransactionParameters(null);
            assertInvalid(client.request(noParameters, MessageType.AMEND_TRANSACTION_RESPONSE), "amendTransactionRequest.transactionParameters");
            MasterMessage blankReference = new RootRequestBuilder().tag("amend-blank").amendTransaction(TransactionMode.ONLINE, refund).build();
            blankReference.getAmendTransactionRequest().getTransactionParameters().setReferencedTransactionIdentifier(" ");
            // A reference made only of a space counts as blank and fails on the deepest field
            // path.
            assertInvalid(client.request(blankReference, MessageType.AMEND_TRANSACTION_RESPONSE),
                    "amendTransactionRequest.transactionParameters.referencedTransactionIdentifier");
        }
    }

    private static void assertInvalid(MasterMessage response, String field) {
        assertEquals("MESSAGE_PROCESSING_ERROR", response.getError().getType());
        // The field path must be followed by a space, so a path only matches when it is the whole
        // field name and not a prefix of a longer one.
        assertTrue(response.getError().getInfo(), response.getError().getInfo().startsWith("Invalid message: " + field + " "));
    }

    @Test
    public void standaloneRefundOnTheMockDevice() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(true)) {
            // A refund with an amount and no referenced identifier runs as a standalone refund on
            // the device.
            TransactionParameters refund = new TransactionParameters.Builder().refund(new BigDecimal("5.00"), Currency.EUR).subject("Test refund").build();
            TransactionData transaction = executeApproved(client, new DeviceRequestBuilder("mock").tag("refund")
                    .executeTransaction(refund, TransactionMode.ONLINE).build());
            // The returned transaction must be typed as a refund, not a charge.
            assertEquals(TransactionType.REFUND, transaction.getType());
        }
    }

    @Test
    public void amendTransactionCapturesAnAuthorization() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            // autoCapture false leaves the approved charge uncaptured.
            TransactionParameters authorization = new TransactionParameters.Builder().charge(new BigDecimal("16.00"), Currency.EUR).autoCapture(false).build();
            TransactionData charged = executeApproved(client, new DeviceRequestBuilder("mock").tag("authorize")
                    .executeTransaction(authorization, TransactionMode.ONLINE).build());
            // Confirms the charge starts uncaptured, so the capture below is what changes it.
            assertFalse(charged.isCaptured());
            MasterMessage response = amend(client, TransactionMode.ONLINE, new TransactionParameters.Builder().capture(charged.getIdentifier()).build());
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            assertEquals(TransactionProcessDetailsState.APPROVED, response.getAmendTransactionResponse().getState());
            // The capture amendment returns the same charge, now captured.
            assertTrue(response.getAmendTransactionResponse().getTransaction().isCaptured());
        }
    }

    @Test
    public void amendTransactionAdjustsTheTip() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(true)) {
            // Tip adjustment needs a tip-adjustable charge. Adjusting by 2.00 must mark it
            // ADJUSTED, with an included tip equal in value to 2.00.
            TransactionParameters charge = new TransactionParameters.Builder().charge(new BigDecimal("17.00"), Currency.EUR).tipAdjustable(true).build();
            TransactionData charged = executeApproved(client, new DeviceRequestBuilder("mock").tag("tippable")
                    .executeTransaction(charge, TransactionMode.ONLINE).build());
            MasterMessage response = amend(client, TransactionMode.ONLINE,
                    new TransactionParameters.Builder().adjustTip(charged.getIdentifier(), new BigDecimal("2.00"), Currency.EUR).build());
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            assertEquals(TransactionProcessDetailsState.APPROVED, response.getAmendTransactionResponse().getState());
            TransactionData adjusted = response.getAmendTransactionResponse().getTransaction();
            assertEquals(TipAdjustStatus.ADJUSTED, adjusted.getDetails().getTipAdjustStatus());
            assertEquals(0, new BigDecimal("2.00").compareTo(adjusted.getDetails().getIncludedTipAmount()));
        }
    }

    /** In offline mode the charge is accepted, then looked up, queried and refunded through the offline module. */
    @Test
    public void offlineModeChargeLookupQueryAndRefund() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            // Offline, the charge ends ACCEPTED rather than APPROVED and carries mode OFFLINE.
            MasterMessage executed = last(exchange(client, new DeviceRequestBuilder("mock").tag("offline-charge")
                    .executeTransaction(charge("18.00"), TransactionMode.OFFLINE).build(), MessageType.EXECUTE_TRANSACTION_RESPONSE));
            assertEquals(String.valueOf(executed.getError()), MessageStatus.OK, executed.getStatus());
            assertEquals(TransactionProcessDetailsState.ACCEPTED, executed.getExecuteTransactionResponse().getState());
            TransactionData charged = executed.getExecuteTransactionResponse().getTransaction();
            assertEquals(TransactionMode.OFFLINE, charged.getMode());

            // The offline look-up uses the identifier that the offline charge returned.
            MasterMessage found = client.request(new RootRequestBuilder().tag("offline-get").getTransaction(charged.getIdentifier(), TransactionMode.OFFLINE).build(),
                    MessageType.GET_TRANSACTION_RESPONSE);
            assertEquals(String.valueOf(found.getError()), MessageStatus.OK, found.getStatus());

            // Receipts off, offset 0 and limit 10 are set on the request after it is built.
            MasterMessage query = new RootRequestBuilder().tag("offline-query").queryTransactions(null, TransactionMode.OFFLINE).build();
            query.getQueryTransactionsRequest().setIncludeReceipts(false);
            query.getQueryTransactionsRequest().setOffset(0);
            query.getQueryTransactionsRequest().setLimit(10);
            // Only the OK status is checked, not which transactions the offline query returns.
            MasterMessage queried = client.request(query, MessageType.QUERY_TRANSACTIONS_RESPONSE);
            assertEquals(String.valueOf(queried.getError()), MessageStatus.OK, queried.getStatus());

            // The offline refund names only the charge identifier, with no amount.
            MasterMessage refunded = amend(client, TransactionMode.OFFLINE, new TransactionParameters.Builder().refund(charged.getIdentifier()).build());
            assertEquals(String.valueOf(refunded.getError()), MessageStatus.OK, refunded.getStatus());
            // The refund ends ACCEPTED, like the offline charge.
            assertEquals(TransactionProcessDetailsState.ACCEPTED, refunded.getAmendTransactionResponse().getState());
        }
    }

    /** The offline module amends refunds only; a capture is refused before any process starts. */
    @Test
    public void offlineCaptureIsRefused() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(true)) {
            // The identifier names no stored charge. The answer must be an error with
            // PARAMETER_INVALID in its info.
            MasterMessage response = amend(client, TransactionMode.OFFLINE, new TransactionParameters.Builder().capture("any-identifier").build());
            assertEquals(MessageStatus.ERROR, response.getStatus());
            assertTrue(response.getError().getInfo(), response.getError().getInfo().contains("PARAMETER_INVALID"));
        }
    }

    /** The mock reader waits its long delay for the card; the normal one gives it time to abort. */
    @Test
    public void abortAChargeWaitingForTheCard() throws Exception {
        // The longer delay changes the shared mock configuration. The finally block sets short
        // delays back, so later tests are not slowed.
        DefaultMockConfiguration.getInstance().setDelayLong(700);
        try (P3TestServer.Client client = server.loggedIn(true)) {
            // Sent without waiting, so the updates can be read one by one below.
            client.send(new DeviceRequestBuilder("mock").tag("to-abort").executeTransaction(charge("19.00"), TransactionMode.ONLINE).build());
            MasterMessage update;
            // Skips updates until one reports waiting for card presentation, which is when the
            // abort is sent.
            do {
                update = client.receive(MessageType.EXECUTE_TRANSACTION_UPDATE);
            } while (update.getExecuteTransactionUpdate().getState() != TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION);
            // The abort names the charge by its tag through referenceTag.
            MasterMessage aborted = client.request(new RootRequestBuilder().tag("abort").referenceTag("to-abort").abortOperation().build(),
                    MessageType.ABORT_OPERATION_RESPONSE);
            assertEquals(AbortStatus.OK, aborted.getAbortOperationResponse().getAbortStatus());
            // After the abort is answered OK, the charge's own response must still arrive and
            // report ABORTED.
            MasterMessage response = client.receive(MessageType.EXECUTE_TRANSACTION_RESPONSE);
            assertEquals(TransactionProcessDetailsState.ABORTED, response.getExecuteTransactionResponse().getState());
        } finally {
            MockTransactionProviderTest.shortMockDelays();
        }
    }

    @Test
    public void submitTransactionsBatch() throws Exception {
        try (P3TestServer.Client client = server.loggedIn(false)) {
            // A root request; it needs a login but no device.
            MasterMessage response = client.request(new RootRequestBuilder().tag("batch").submitTransactionsBatch().build(),
                    MessageType.SUBMIT_TRANSACTIONS_BATCH_RESPONSE);
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            // Only the presence of the transactions list is checked.
            assertNotNull(response.getSubmitTransactionsBatchResponse().getAllTransactions());
        }
    }
}
