/*
 * Deletes the transactions the provider has stored and reports the result asynchronously. execute
 * starts the provider's deletion. Both callback outcomes become a DeleteTransactionsCompletedTask,
 * fired through the platform's event dispatcher, which then calls the listener.
 */
package io.mpos.offline.process;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.DeleteStoredTransactionsListener;

public final class DeleteStoredTransactionsProcess {

    private final DefaultProvider provider;
    private final EventDispatcher eventDispatcher;
    final DeleteStoredTransactionsListener listener;

    public DeleteStoredTransactionsProcess(Provider provider, DeleteStoredTransactionsListener listener) {
        // The cast throws ClassCastException unless the provider is a DefaultProvider, which the
        // delete call and the platform toolkit lookup both need.
        this.provider = (DefaultProvider) provider;
        this.listener = listener;

        this.eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();
    }

    public void execute() {

        provider.deleteStoredTransactions(new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                eventDispatcher.fire(new DeleteTransactionsCompletedTask(DeleteStoredTransactionsProcess.this, null));
            }

            @Override
            public void onFailure(MposError error) {
                eventDispatcher.fire(new DeleteTransactionsCompletedTask(DeleteStoredTransactionsProcess.this, error));
            }
        });
    }

}
