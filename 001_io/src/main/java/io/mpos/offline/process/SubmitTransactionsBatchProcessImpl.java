/*
 * Submits the provider's stored transactions as one batch. start resets the profiler, begins a
 * measurement and asks the provider to submit, passing batchListener. When the provider completes,
 * batchListener wraps the result in SubmitTransactionsBatchProcessDetailsImpl and fires a
 * SubmitBatchCompletedTask through the event dispatcher, which calls the listener.
 */
package io.mpos.offline.process;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.helper.Profiler.TriggerSource;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.transactionprovider.SubmitTransactionsBatchProcess;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public final class SubmitTransactionsBatchProcessImpl implements SubmitTransactionsBatchProcess {

    private final DefaultProvider provider;
    /**
     * Package-private so SubmitBatchCompletedTask can call it.
     */
    final SubmitTransactionsBatchProcessListener listener;
    private final EventDispatcher eventDispatcher;
    private final Profiler profiler = Profiler.getInstance();

    /**
     * Created by a field initializer before the constructor sets eventDispatcher. This works
     * because the field is read only when the provider calls back, after construction.
     */
    private SubmitTransactionsBatchListener batchListener = new SubmitTransactionsBatchListener() {
        @Override
        public void onSubmitTransactionsBatchCompleted(List<SubmittedTransaction> submittedTransactions, MposError error) {
            SubmitTransactionsBatchProcessDetails details =
                    new SubmitTransactionsBatchProcessDetailsImpl(submittedTransactions, error);
            eventDispatcher.fire(new SubmitBatchCompletedTask(SubmitTransactionsBatchProcessImpl.this, details));
        }
    };

    public SubmitTransactionsBatchProcessImpl(Provider provider, SubmitTransactionsBatchProcessListener listener) {
        this.provider = (DefaultProvider) provider;
        this.listener = listener;
        // The cast throws ClassCastException unless provider is a DefaultProvider, which
        // submitTransactionsBatch and the platform toolkit lookup need.
        this.eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
    }

    public void start() {

        profiler.resetFromTriggerSource(TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS,
                "submitting transaction using process DefaultSubmitTransactionsBatchProcess");

        Log.d("SubmitTxProcess", "submitTransactions");
        provider.submitTransactionsBatch(batchListener);
    }
}
