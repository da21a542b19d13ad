/*
 * Deletes the configurations the provider has stored and reports the outcome asynchronously.
 * execute asks the provider to delete them. The provider's callback wraps the result in a
 * DeleteConfigurationsCompletedTask and hands it to the platform's event dispatcher, which later
 * calls the listener.
 */
package io.mpos.offline.process;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.DeleteStoredConfigurationsListener;

public final class DeleteStoredConfigurationsProcess {

    private final DefaultProvider provider;
    private final EventDispatcher eventDispatcher;
    /**
     * Package-private so DeleteConfigurationsCompletedTask can reach it when it runs.
     */
    final DeleteStoredConfigurationsListener listener;

    public DeleteStoredConfigurationsProcess(Provider provider, DeleteStoredConfigurationsListener listener) {
        this.provider = (DefaultProvider) provider;
        this.listener = listener;

        this.eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();
    }

    public void execute() {

        provider.deleteStoredConfigurations(new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // Success data is ignored; the listener learns that deletion succeeded from the
                // null error.
                eventDispatcher.fire(new DeleteConfigurationsCompletedTask(DeleteStoredConfigurationsProcess.this, null));
            }

            @Override
            public void onFailure(MposError error) {
                eventDispatcher.fire(new DeleteConfigurationsCompletedTask(DeleteStoredConfigurationsProcess.this, error));
            }
        });
    }

}
