/*
 * Relays the storage result of a void back to the VoidOfflineService callback. A failure is logged
 * and forwarded unchanged. On success, the storage result is ignored and the voided copy held here
 * is delivered.
 */
package io.mpos.offline;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * This implements the raw ResultCallback, so onSuccess receives an Object, whose value is never
 * used.
 */
final class VoidStorageCallback implements ResultCallback {
    private VoidOfflineService service;
    private DefaultTransaction transaction;

    VoidStorageCallback(VoidOfflineService service, DefaultTransaction transaction) {
        this.service = service;
        this.transaction = transaction;
    }

    @Override
    public final void onFailure(MposError error) {
        Log.i(VoidOfflineService.class.getSimpleName(), "storing voided transaction failed: " + error);
        service.callback.onFailure(error);
    }

    @Override
    public final void onSuccess(Object nothing) {
        Log.i(VoidOfflineService.class.getSimpleName(), "voided transaction");
        service.callback.onSuccess(transaction);
    }
}
