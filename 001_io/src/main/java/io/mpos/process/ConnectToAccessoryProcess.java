/*
 * Connects to the accessory described by the parameters. start() takes one of three paths. If that
 * accessory is already connected, it completes at once. If another accessory is connected, it
 * first disconnects it through the accessory module. Otherwise, it connects directly. Connecting
 * registers connectionStateListener with the provider, whose callbacks complete, abort or fail the
 * process, or retry after a wait when the accessory was not found. Every end state goes through
 * notifyCompleted, which unregisters that listener and delivers the outcome on the event
 * dispatcher. The aborted flag set by requestAbort is checked at each step, so a pending abort
 * turns the next step into abort().
 */
package io.mpos.process;

import io.mpos.transactionprovider.AccessoryProcess;
import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.process.factory.CardProcessController;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

import java.util.concurrent.Callable;

/**
 * Process that connects to an accessory, disconnecting a different connected accessory first.
 */
public final class ConnectToAccessoryProcess implements StartableAccessoryProcess {

    private final Provider provider;
    private final AccessoryParameters accessoryParameters;

    /**
     * All listener callbacks, and the delayed retry of connect(), are posted through this
     * dispatcher.
     */
    final EventDispatcher eventDispatcher;

    /**
     * Cleared once onCompleted has been delivered, so later updates no longer reach the caller.
     */
    AccessoryConnectListener connectListener;
    /**
     * Holds what connectToAccessory returned; connect and cancel callbacks are matched against it,
     * and requestAbort cancels it.
     */
    Accessory accessory;
    /**
     * Once set by requestAbort it is never reset, and each later step checks it.
     */
    boolean aborted;

    private final DefaultAccessoryModule accessoryModule;
    /**
     * The most recent details; it stays null until the first status is posted, which canBeAborted
     * reads as abortable.
     */
    private AccessoryProcessDetails details;

    public ConnectToAccessoryProcess(final Provider provider, final EventDispatcher eventDispatcher,
                                     final DefaultAccessoryModule accessoryModule,
                                     final AccessoryParameters parameters, final AccessoryConnectListener connectListener) {
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        this.provider = provider;
        this.eventDispatcher = eventDispatcher;
        this.accessoryModule = accessoryModule;
        this.accessoryParameters = parameters;

        this.connectListener = connectListener;
    }

    @Override
    public void start() {
        Log.i("ConnectToAccessoryProcess", "Requesting connect to accessory: " + accessoryParameters);
        // When the requested accessory is already connected, no connection attempt is made and
        // COMPLETED is posted with that accessory.
        if (accessoryModule.isConnected(accessoryParameters)) {
            this.accessory = accessoryModule.getConnectedAccessory(accessoryParameters);
            this.complete();
        } else if (accessoryModule.isConnected()) {
            this.updateStatus(AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
            final Accessory existingAccessory = accessoryModule.getConnectedAccessory();
            // An abort requested before this point skips the disconnect entirely.
            if (!aborted) {
                Log.i("ConnectToAccessoryProcess", "Disconnecting existing accessory and connecting to a new one");
                accessoryModule.internalDisconnectFromAccessory(existingAccessory, new AccessoryDisconnectListener2() {
                    public void onCompleted(AccessoryProcess source, Accessory extras, AccessoryProcessDetails result) {
                        AccessoryProcessDetails details = result;
                        // A failed disconnect ends this process as FAILED with the disconnect's
                        // error; any other result moves on to connect(), which checks the abort
                        // flag itself.
                        if (details.getState() == AccessoryProcessDetailsState.FAILED) {
                            fail(details.getError());
                        } else {
                            connect();
                        }
                    }

                    @Override
                    public void onStatusChanged(AccessoryProcess source, Accessory extras, AccessoryProcessDetails result) {
                        // Ignore status changes
                    }
                });
            } else {
                this.abort();
            }
        } else {
            this.updateStatus(AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
            this.connect();
        }
    }

    /**
     * Before connect() has assigned accessory, the cancel request is made with null; in that case
     * the flag alone makes the next step run abort().
     */
    @Override
    public boolean requestAbort() {
        if (!canBeAborted()) {
            return false;
        } else {
            aborted = true;
            Log.i("ConnectToAccessoryProcess", "Requesting cancellation for accessory connect");
            provider.cancelConnectToAccessory(this.accessory);
            return true;
        }
    }

    @Override
    public boolean canBeAborted() {
        // A second abort request is refused once the first has been accepted.
        if (aborted) {
            return false;
        }
        if (details == null) {
            return true;
        }
        // finished processes can no longer be aborted
        switch (details.getState()) {
            case COMPLETED:
            case ABORTED:
            case FAILED:
                return false;
            default:
                return true;
        }
    }

    @Override
    public AccessoryProcessDetails getDetails() {
        return details;
    }

    /**
     * The state listener is added before connectToAccessory so that callbacks raised during the
     * call reach it; the returned accessory is kept for matching those callbacks.
     */
    void connect() {
        if (aborted) {
            this.abort();
        } else {
            Log.i("ConnectToAccessoryProcess", "Connecting to accessory");
            provider.addAccessoryConnectionStateListener(connectionStateListener);
            this.accessory = provider.connectToAccessory(this.accessoryParameters);
        }
    }

    /**
     * Ends the process as ABORTED and reports no accessory.
     */
    void abort() {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.ABORTED, null);
        this.notifyCompleted(null, details);
    }

    private void complete() {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
        this.notifyCompleted(accessory, this.details);
    }

    private void fail(MposError error) {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.FAILED, error);
        this.notifyCompleted(null, details);
    }

    /**
     * Replaces details with a non-final status and notifies the listener without ending the
     * process.
     */
    private void updateStatus(AccessoryProcessDetailsStateDetails details) {
        this.details = createDetails(details, null);

        // Captured in a final local so the posted runnable reports this status even if details is
        // replaced before the dispatcher runs it.
        final AccessoryProcessDetails localDetails = this.details;

        Log.d("ConnectToAccessoryProcess", "accessory connection status changed: " + localDetails);
        final ConnectToAccessoryProcess self = this;
        if (connectListener != null) {
            eventDispatcher.fire(new Runnable() {
                public void run() {
                    connectListener.onStatusChanged(self, accessory, localDetails);
                }
            });
        }

    }

    /**
     * Derives the overall state and prompt from the state details through CardProcessController,
     * then turns the prompt key into fitted display lines.
     */
    private static AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails stateDetails, MposError error) {
        AccessoryProcessDetailsState state = CardProcessController.getAccessoryState(stateDetails);
        LocalizationPrompt prompt = CardProcessController.getAccessoryPrompt(stateDetails);
        String[] information = DisplayLineHelper.fitLines(DisplayLineHelper.linesForKey(prompt.getKey()));
        return new AccessoryProcessDetailsImpl(state, stateDetails, information, error);
    }

    private void notifyCompleted(final Accessory completedAccessory, final AccessoryProcessDetails completedDetails) {
        Log.d("ConnectToAccessoryProcess", "accessory connection complete: " + completedDetails);
        // Unregistering before notifying keeps later connection events from reaching a finished
        // process.
        this.provider.removeAccessoryConnectionStateListener(this.connectionStateListener);
        
        if (connectListener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    // Both calls run in one runnable, so the listener sees the final status
                    // immediately before completion.
                    connectListener.onStatusChanged(ConnectToAccessoryProcess.this, completedAccessory, completedDetails);
                    connectListener.onCompleted(ConnectToAccessoryProcess.this, completedAccessory, completedDetails);
                    connectListener = null;
                }
            });
        }
    }

    private AccessoryConnectionStateListener connectionStateListener = new AccessoryConnectionStateListener() {
        
        @Override
        public void onAccessoryDisconnectSuccess(Accessory accessory) { }

        @Override
        public void onAccessoryDisconnectFailure(Accessory accessory, MposError error) { }

        @Override
        public void onAccessoryConnectSuccess(Accessory newAccessory) {
            // A success for a different accessory, or one arriving before connect() returned an
            // accessory, is only logged.
            if (accessory == null || !accessory.equals(newAccessory)) {
                Log.w("ConnectToAccessoryProcess", "Received connected for non-current accessory");
            } else {
                Log.i("ConnectToAccessoryProcess", "connected to accessory: " + newAccessory.getFamily() + ":" + newAccessory.getAccessoryDetails().getSerialNumber());
                accessory = newAccessory;
                complete();
            }
        }

        @Override
        public void onAccessoryCancelConnectSuccess(Accessory cancelledAccessory) {
            if (accessory == null || !accessory.equals(cancelledAccessory)) {
                Log.w("ConnectToAccessoryProcess", "Received cancelled connect for non-current accessory");
            } else {
                Log.i("ConnectToAccessoryProcess", "cancelled connecting to accessory");
                abort();
            }
        }

        @Override
        public void onAccessoryCancelConnectFailure(Accessory cancelledAccessory, MposError error) {
            // A failed cancel is only logged; the process keeps waiting for the connect result.
            Log.i("ConnectToAccessoryProcess", "cancelling connect to accessory failed: " + error);
        }

        @Override
        public void onAccessoryConnectFailure(MposError error) {
            Log.i("ConnectToAccessoryProcess", "error connecting to accessory: " + error);
            // Only ACCESSORY_NOT_FOUND leads to a retry; any other error fails the process with
            // that error.
            if (error.getErrorType() == ErrorType.ACCESSORY_NOT_FOUND) {
                if (aborted) {
                    abort();
                } else {
                    // The wait before retrying depends on the accessory's connection type.
                    final long timeout = ProviderHelper.getTimeoutAfterConnectFailure(accessoryParameters.getAccessoryConnectionType());
                    updateStatus(AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_RETRYING);
                    // The listener is removed during the wait so that stray callbacks from the
                    // failed attempt are ignored; connect() adds it again.
                    provider.removeAccessoryConnectionStateListener(connectionStateListener);

                    // The sleep runs on a background task so the calling thread is not blocked,
                    // and continueWith runs the next step whether the sleep ended normally or was
                    // interrupted.
                    Task.callInBackground(new Callable<Object>() {
                        public Object call() throws InterruptedException {
                            Thread.sleep(timeout);
                            return null;
                        }
                    }).continueWith(new Continuation() {
                        public Object then(Task task) {
                            // An abort requested during the wait ends the process here instead of
                            // reconnecting.
                            if (aborted) {
                                abort();
                            } else {
                                // The retried connect is posted to the event dispatcher rather
                                // than run on the background thread.
                                eventDispatcher.fire(new Runnable() {
                                    public void run() {
                                        connect();
                                    }
                                });
                            }
                            
                            return null;
                        }
                    });
                }
            } else {
                fail(error);
            }
        }

    };

}
