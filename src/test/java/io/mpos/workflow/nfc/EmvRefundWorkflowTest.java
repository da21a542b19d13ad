/*
 * Runs an ICC refund workflow on a mock payment accessory that is told to abort. It waits on a
 * latch for the workflow's failure callback and checks that the refund records a shopper abort in
 * its status details.
 */
package io.mpos.workflow.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.mpos.errors.MposError;
import io.mpos.java.Mpos;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.mock.accessories.payment.MockPaymentAccessory;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** An ICC refund on the mock reader, ended by the shopper on the reader. */
public class EmvRefundWorkflowTest {

    /**
     * The mock configuration is a shared singleton, so delays and behaviour changed here are reset
     * after each test.
     */
    @After
    public void resetMock() {
        DefaultMockConfiguration.getInstance().resetToDefaults();
    }

    @Test
    public void shopperCancelOnTheReaderIsRecordedAsShopperAbort() throws Exception {
        // Short mock delays keep the run quick; the ABORT behaviour makes the mock reader end the
        // refund.
        DefaultMockConfiguration.getInstance().setDelayShort(20);
        DefaultMockConfiguration.getInstance().setDelayLong(30);
        DefaultMockConfiguration.getInstance().setPaymentAccessoryBehavior(MockConfiguration.PaymentAccessoryBehavior.ABORT);
        DefaultProvider provider = (DefaultProvider) Mpos.createProvider(Mpos.getProviderOptionsFactory()
                .createProviderOptions(ProviderMode.MOCK, "merchantIdentifier", "merchantSecretKey", EnumSet.allOf(TransactionAction.class)));
        DefaultTransaction refund = new DefaultTransaction(new BigDecimal("1.00"), Currency.EUR, TransactionType.REFUND);
        refund.setAccessory(new MockPaymentAccessory(null));
        CountDownLatch ended = new CountDownLatch(1);

        // Only the failure callback counts down. A successful refund would leave the latch at one,
        // and the await would then time out.
        new EmvRefundWorkflow(provider, refund).start(new EmptyTransactionListener() {
            @Override
            public void onTransactionFailure(Transaction transaction, MposError error) {
                ended.countDown();
            }
        });

        // Bounds the wait at 30 seconds, so a workflow that never fails makes the test fail
        // instead of hanging.
        assertTrue("refund did not end", ended.await(30, TimeUnit.SECONDS));
        // The status details, and not just the failure, must name ABORTED_SHOPPER_ABORTED.
        assertEquals(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED, refund.getStatusDetails().getCode());
    }
}
