/*
 * Disconnects from an accessory through the AccessoryModule and reports the outcome once through a
 * StepCallback. disconnect finishes immediately when the parameters ask to keep the connection
 * alive. Otherwise it waits two seconds on a bolts Task and then calls sendDisconnect, whose
 * completion callback tears down and reports success or failure.
 */
package io.mpos.steps.accessoryupdate;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;

public class DisconnectFromAccessoryStep extends BaseProcessStep {

    private final AccessoryParameters accessoryParameters;
    private final AccessoryModule accessoryModule;
    private StepCallback<DisconnectResult> listener;
    private Accessory accessory;

    public DisconnectFromAccessoryStep(AccessoryParameters accessoryParameters, AccessoryModule accessoryModule) {
        // No process context is passed; this step works only from its own parameters and the
        // module.
        super("DisconnectFromAccessory", null);
        this.accessoryParameters = accessoryParameters;
        this.accessoryModule = accessoryModule;
    }

    public void disconnect(Accessory accessory, StepCallback<DisconnectResult> listener) {
        super.start();

        // Keep-alive skips the disconnect unless the accessory is CONNECTED_BUT_UNAVAILABLE, which
        // is disconnected even with keep-alive set. The shortcut reports SUCCESS to the given
        // callback without storing it.
        if(accessoryParameters.isKeepAlive() && accessory.getConnectionState()!=AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            Log.i("DisconnectFromAccessory", "accessory params indicate keep alive");
            teardown();
            listener.onResult(new DisconnectResult(ResultStatus.SUCCESS));
            return;
        }

        // Stored for sendDisconnect, which runs later on the delayed continuation.
        this.accessory = accessory;
        this.listener = listener;

        // disconnect only after a short delay
        Task.delay(2000).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // continueWith runs this whether the delay task completed, faulted or was
                // cancelled, so the disconnect is sent after the wait in every case.
                sendDisconnect();
                return null;
            }
        });
    }

    private void sendDisconnect() {
        log.trace("disconnect");
        accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Teardown clears the stored accessory and the started flag before the result goes
                // out. A non-null error in the details decides failure, and that error is passed
                // on in the result.
                teardown();
                if (details.getError() != null) {
                    log.infoWithError("accessory disconnect failure: ", details.getError());
                    listener.onResult(new DisconnectResult(ResultStatus.FAILED, details.getError()));
                } else {
                    log.info("accessory disconnect success");
                    listener.onResult(new DisconnectResult(ResultStatus.SUCCESS));
                }
            }
        });
    }

    @Override
    protected void teardown() {
        super.teardown();
        accessory = null;
    }

    @Override
    public String toString() {
        return "DisconnectFromAccessoryStep{" +
                "accessoryParameters=" + accessoryParameters +
                ", accessoryModule=" + accessoryModule +
                ", listener=" + listener +
                ", accessory=" + accessory +
                '}';
    }

    public static class DisconnectResult extends StepResult {

        public DisconnectResult(ResultStatus status) {
            this.status = status;
        }

        public DisconnectResult(ResultStatus status, MposError error) {
            this.status = status;
            this.error = error;
        }
    }

}
