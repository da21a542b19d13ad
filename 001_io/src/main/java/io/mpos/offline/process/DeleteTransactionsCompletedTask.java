/*
 * Runnable fired through the event dispatcher; it calls the owning deletion process's listener
 * with the stored error, which is null when deletion succeeded.
 */
package io.mpos.offline.process;

import io.mpos.errors.MposError;

final class DeleteTransactionsCompletedTask implements Runnable {
    private DeleteStoredTransactionsProcess owner;
    private MposError error;

    DeleteTransactionsCompletedTask(DeleteStoredTransactionsProcess owner, MposError error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        this.owner.listener.onCompleted(this.error);
    }
}
