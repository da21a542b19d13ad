/*
 * Runs one charge through a test server configured with a settings block and gathers the
 * information lines of every execute update. It then reads the final response's merchant receipt.
 * Static hooks save the provider's static locale field before the class runs and write it back
 * afterwards.
 */
package io.sydatra.payserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageStatus;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.builder.request.DeviceRequestBuilder;
import io.sydatra.payserver.bridge.model.message.transaction.TransactionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With settings.locale de_DE, the login hands the locale to the SDK: a MOCK charge's updates
 * speak German and the receipt formats the amount the German way. The SDK's locale is static,
 * so the one found before is put back for the other tests in this JVM.
 */
public class LocalizedChargeTest {

    /**
     * The locale found before this class ran, possibly null, restored as it was.
     */
    private static Locale previous;

    @BeforeClass
    public static void keepLocale() {
        previous = AbstractProvider.sLocale;
    }

    @AfterClass
    public static void restoreLocale() {
        // JUnit runs AfterClass even when a test fails, so the locale is written back in every
        // case.
        AbstractProvider.sLocale = previous;
    }

    @Test
    public void germanChargeOverFramedTcp() throws Exception {
        // The settings YAML is appended after the device list, so it lands at the top level of the
        // configuration.
        try (P3TestServer server = new P3TestServer("settings:\n  locale: de_DE\n");
             P3TestServer.Client client = server.loggedIn(false)) {
            List<MasterMessage> messages = PayServerTest.exchange(client, new DeviceRequestBuilder("mock").tag("charge-de")
                    .executeTransaction(PayServerTest.charge("10.00"), TransactionMode.ONLINE).build(), MessageType.EXECUTE_TRANSACTION_RESPONSE);
            // An update may carry several information lines. All of them are gathered, so the
            // check does not depend on which update carries the German text.
            List<String> information = new ArrayList<>();
            for (MasterMessage message : messages) {
                if (message.getType() == MessageType.EXECUTE_TRANSACTION_UPDATE) {
                    information.addAll(Arrays.asList(message.getExecuteTransactionUpdate().getInformation()));
                }
            }
            assertTrue(information.toString(), information.contains("Transaktion wird verarbeitet..."));

            // The last message of the exchange is the execute response.
            MasterMessage response = PayServerTest.last(messages);
            assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
            assertEquals(TransactionProcessDetailsState.APPROVED, response.getExecuteTransactionResponse().getState());
            TransactionData transaction = response.getExecuteTransactionResponse().getTransaction();
            // Under de_DE, 10.00 is formatted as "10,00 EUR", with a comma as the decimal
            // separator.
            assertEquals("10,00 EUR", transaction.getMerchantReceipt().getAmountAndCurrency().getValue());
        }
    }
}
