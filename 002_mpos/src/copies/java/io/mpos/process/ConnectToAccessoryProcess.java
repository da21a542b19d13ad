/*
 * Connects to the accessory described by the parameters and reports progress, then one completion,
 * to an AccessoryConnectListener. start() takes one of three paths: reuse an accessory already
 * connected with these parameters, disconnect a different connected accessory and then connect, or
 * connect directly. Connection results come back through connectionStateListener.
 * ACCESSORY_NOT_FOUND leads to a delayed retry; any other error fails the process. The aborted
 * flag, set by requestAbort(), is checked before each connect, disconnect or retry step. Every end
 * state builds new details and is delivered through the event dispatcher, after which the connect
 * listener is dropped.
 */
package io.mpos.process;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.cache.DisplayInformation;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.notify.StateMapper;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

import java.util.concurrent.Callable;

public class ConnectToAccessoryProcess implements StartableAccessoryProcess {

    private final Provider provider;
    private final DefaultAccessoryModule accessoryModule;
    private final AccessoryParameters parameters;
    private final EventDispatcher eventDispatcher;
    /**
     * Not final because notifyCompleted sets it to null once completion has been delivered. Any
     * later status change or completion is then not forwarded.
     */
    private AccessoryConnectListener connectListener;

    /**
     * Set from the return value of connectToAccessory and replaced by the accessory from the
     * success callback. cancelConnect() passes it to the provider.
     */
    private Accessory accessory;
    /**
     * Null until the first status update or finish. On the already-connected path it goes straight
     * to COMPLETED without a CONNECTING state.
     */
    private AccessoryProcessDetails details;
    private boolean aborted;

    public ConnectToAccessoryProcess(Provider provider, DefaultAccessoryModule accessoryModule,
                                     AccessoryParameters parameters,
                                     AccessoryConnectListener connectListener
    ) {
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        this.provider = provider;
        // The cast requires a DefaultProvider. The dispatcher is used for every listener
        // notification and for resuming after a retry delay.
        this.eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        this.accessoryModule = accessoryModule;
        this.parameters = parameters;
        this.connectListener = connectListener;
    }

    @Override
    public void start() {
        Log.i("ConnectToAccessoryProcess", "Requesting connect to accessory: " + parameters);

        // An accessory connected with these exact parameters is reused. No status update is sent
        // and no connection listener is registered.
        if (accessoryModule.isConnected(parameters)) {
            accessory = accessoryModule.getConnectedAccessory(parameters);
            finishCompleted();
        } else if (accessoryModule.isConnected()) {
            updateStatus(AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
            disconnectExisting(accessoryModule.getConnectedAccessory());
        } else {
            updateStatus(AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
            connect();
        }
    }

    @Override
    public boolean requestAbort() {
        // Only the first abort on a still-running process succeeds. Later calls, or calls after a
        // terminal state, return false.
        if (!canBeAborted()) {
            return false;
        }

        aborted = true;

        // Cancellation is requested at once. ABORTED is then reported either by
        // onAccessoryCancelConnectSuccess or by the aborted check in connect, disconnectExisting
        // or the retry continuation.
        cancelConnect();

        return true;
    }

    @Override
    public boolean canBeAborted() {
        return !aborted && !isTerminal();
    }

    @Override
    public AccessoryProcessDetails getDetails() {
        return details;
    }

    /**
     * Null details, meaning nothing has been reported yet, count as not terminal. Only COMPLETED,
     * ABORTED and FAILED are terminal, and any other state falls through to false.
     */
    private boolean isTerminal() {
        if (details != null) {
            switch (details.getState()) {
                case CREATED:
                case CONNECTING_TO_ACCESSORY:
                case UPDATING_ACCESSORY:
                    return false;
                case COMPLETED:
                case ABORTED:
                case FAILED:
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    private void connect() {
        if (aborted) {
            finishAborted();
            return;
        }

        Log.i("ConnectToAccessoryProcess", "Connecting to accessory");
        // The listener is registered before the request so an early callback is not missed. It is
        // removed again in notifyCompleted or retryConnect.
        provider.addAccessoryConnectionStateListener(connectionStateListener);

        accessory = provider.connectToAccessory(parameters);
    }

    private void cancelConnect() {
        Log.i("ConnectToAccessoryProcess", "Requesting cancellation for accessory connect");
        provider.cancelConnectToAccessory(accessory);
    }

    private AccessoryConnectionStateListener connectionStateListener = new AccessoryConnectionStateListener() {
        @Override
        public void onAccessoryConnectSuccess(Accessory accessory) {
            Log.i("ConnectToAccessoryProcess", "connected to accessory: " + accessory.getFamily() + ":" + accessory.getAccessoryDetails().getSerialNumber());
            ConnectToAccessoryProcess.this.accessory = accessory;
            finishCompleted();
        }

        @Override
        public void onAccessoryConnectFailure(MposError mposError) {
            Log.i("ConnectToAccessoryProcess", "error connecting to accessory: " + mposError);
            handleConnectFailure(mposError);
        }

        // Disconnect results are ignored here. Disconnecting the previous accessory is tracked by
        // the AccessoryDisconnectListener2 in disconnectExisting.
        @Override
        public void onAccessoryDisconnectSuccess(Accessory iAccessory) {
            // do nothing
        }

        @Override
        public void onAccessoryDisconnectFailure(Accessory iAccessory, MposError mposError) {
            // do nothing
        }

        @Override
        public void onAccessoryCancelConnectSuccess(Accessory iAccessory) {
            Log.i("ConnectToAccessoryProcess", "cancelled connecting to accessory");
            finishAborted();
        }

        @Override
        public void onAccessoryCancelConnectFailure(Accessory iAccessory, MposError mposError) {
            Log.i("ConnectToAccessoryProcess", "cancelling connect to accessory failed: " + mposError);
        }
    };

    private void disconnectExisting(Accessory accessory) {
        if (aborted) {
            finishAborted();
            return;
        }

        Log.i("ConnectToAccessoryProcess", "Disconnecting existing accessory and connecting to a new one");
        accessoryModule.internalDisconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // do nothing
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // A failed disconnect ends the process with the disconnect's error. Any other
                // completed state proceeds to connect(), which still honours an abort.
                if (details.getState() == AccessoryProcessDetailsState.FAILED) {
                    finishFailed(details.getError());
                } else {
                    connect();
                }
            }
        });
    }

    private void retryConnect() {
        if (aborted) {
            finishAborted();
            return;
        }

        updateStatus(AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_RETRYING);

        // The listener is removed for the wait. connect() adds it again, so it is registered only
        // once per attempt.
        provider.removeAccessoryConnectionStateListener(connectionStateListener);

        // The pause length depends on the connection type from the parameters.
        final long timeout = ProviderHelper.getTimeoutAfterConnectFailure(parameters.getAccessoryConnectionType());

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // The sleep runs on a background thread. bolts runs continueWith whether the task
                // succeeded or faulted, so an interrupted sleep still reaches the continuation.
                Thread.sleep(timeout);

                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                // An abort requested during the wait is honoured here. Otherwise connect() is
                // handed to the event dispatcher rather than run on the background continuation.
                if (aborted) {
                    finishAborted();
                } else {
                    eventDispatcher.fire(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    });
                }

                return null;
            }
        });
    }

    /**
     * Only finishCompleted passes the accessory. Aborted and failed completions report a null
     * accessory.
     */
    private void finishAborted() {
        details = createDetails(AccessoryProcessDetailsStateDetails.ABORTED, null);
        notifyCompleted(null, details);
    }

    private void finishCompleted() {
        details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
        notifyCompleted(accessory, details);
    }

    private void finishFailed(MposError error) {
        details = createDetails(AccessoryProcessDetailsStateDetails.FAILED, error);
        notifyCompleted(null, details);
    }

    private void updateStatus(AccessoryProcessDetailsStateDetails stateDetails) {
        details = createDetails(stateDetails, null);
        notifyStatusChanged(details);
    }

    private AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails stateDetails, MposError error) {
        // The overall state is derived from the detailed state through StateMapper. The display
        // lines come from the message for that state's prompt key, split into lines.
        final AccessoryProcessDetailsState state = StateMapper.accessoryState(stateDetails);
        final String[] information = DisplayInformation.toLines(DisplayInformation.getMessage(StateMapper.accessoryPrompt(stateDetails).getKey()));

        return new DefaultAccessoryProcessDetails(state, stateDetails, information, error);
    }

    private void notifyCompleted(final Accessory accessory, final AccessoryProcessDetails details) {
        Log.d("ConnectToAccessoryProcess", "accessory connection complete: " + details);
        // Removing the listener here ends connection callbacks for this process on every
        // completion path.
        provider.removeAccessoryConnectionStateListener(connectionStateListener);

        if (connectListener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    // onStatusChanged is sent before onCompleted, so a listener sees the final
                    // details in both. Clearing connectListener afterwards ensures completion is
                    // delivered only once.
                    connectListener.onStatusChanged(ConnectToAccessoryProcess.this, accessory, details);
                    connectListener.onCompleted(ConnectToAccessoryProcess.this, accessory, details);

                    connectListener = null;
                }
            });
        }
    }

    private void notifyStatusChanged(final AccessoryProcessDetails details) {
        Log.d("ConnectToAccessoryProcess", "accessory connection status changed: " + details);

        if (connectListener != null) {
            eventDispatcher.fire(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The accessory field is read when the runnable runs, not when it is
                            // queued.
                            connectListener.onStatusChanged(ConnectToAccessoryProcess.this, accessory, details);
                        }
                    }
            );
        }
    }

    private void handleConnectFailure(MposError mposError) {
        if (mposError.getErrorType() == ErrorType.ACCESSORY_NOT_FOUND) {
            retryConnect();
        } else {
            finishFailed(mposError);
        }
    }
}
