/*
 * Runs one card read as a chain of asynchronous steps. start connects to the accessory,
 * ConnectAccessoryListener starts an accessory update, UpdateAccessoryListener starts the card
 * read, and CardReadListener takes the result. The listeners read and write the package-private
 * fields of this class (accessory, cardComponent, cardDetails, stateTracker, aborted,
 * updateProcess) to hand state from one step to the next. Each path ends in finish, either
 * directly, through abort, or through disconnect and DisconnectAccessoryListener. requestAbort
 * sets the aborted flag and forwards the abort where the current step can be cancelled; the step
 * callbacks check the flag afterwards.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.process.factory.CardProcessController;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

public final class DefaultCardProcess implements ProviderComponentListener, CardProcess {

    Provider provider;

    DefaultAccessoryModule accessoryModule;

    private ProcessTracker processTracker;

    private EventDispatcher eventDispatcher;

    private Profiler profiler = Profiler.getInstance();

    private final AccessoryParameters accessoryParameters;

    Accessory accessory;

    CardComponent cardComponent;

    CardDetails cardDetails;

    CardProcessController stateTracker;

    /**
     * Set by requestAbort; each step's listener checks it before starting the next step.
     */
    boolean aborted;

    /**
     * Held so requestAbort can cancel the connect while it is still in progress.
     */
    private AccessoryProcess connectProcess;

    AccessoryProcess updateProcess;

    public DefaultCardProcess(Provider provider, DefaultAccessoryModule accessoryModule,
                              ProcessTracker processTracker, AccessoryParameters accessoryParameters,
                              final ReadCardProcessListener listener) {
        this.provider = provider;
        if (this.provider == null) {
            throw new IllegalStateException(
                    "no provider to work with. You have to create a TransactionProvider first.");
        }
        // The provider must be a DefaultProvider, since its platform toolkit supplies the event
        // dispatcher handed to the state tracker.
        this.eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();

        this.accessoryModule = accessoryModule;
        this.processTracker = processTracker;
        this.accessoryParameters = accessoryParameters;

        stateTracker = new CardProcessController("CardProcess", this, listener, eventDispatcher);

        // Registers for display updates from the provider; finish removes this registration again.
        this.provider.addProviderComponentListener(this);

    }

    public final void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS,
            "starting reading card using DefaultCardProcess");
        processTracker.setCardProcessOngoing(true);

        // The connecting state is reported only when the accessory is not yet connected for these
        // parameters.
        if (!this.accessoryModule.isConnected(accessoryParameters)) {
            stateTracker.updateStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        }

        // No accessory is connected yet, so an abort at this point finishes without disconnecting.
        if (this.aborted) {
            abort(false); // without disconnecting
        } else {
            connectProcess = this.accessoryModule.connectToAccessory(accessoryParameters,
                    new ConnectAccessoryListener(this));
        }
    }

    /**
     * With keep-alive parameters and a usable connection, the accessory stays connected and the
     * process finishes at once. Otherwise the module disconnects it and
     * DisconnectAccessoryListener calls finish. Expects accessory to have been set by a successful
     * connect.
     */
    final void disconnect() {
        if (accessoryParameters.isKeepAlive() && 
        	accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            finish();
        } else {
            accessoryModule.disconnectFromAccessory(accessory, new DisconnectAccessoryListener(this));
        }
    }

    /**
     * Records the aborted state details first, then ends the process; callers pass true once the
     * accessory is connected and false before that.
     */
    final void abort(final boolean disconnectAccessory) {
        stateTracker.updateStateDetails(CardProcessDetailsStateDetails.ABORTED);
        if (disconnectAccessory) {
            disconnect();
        } else {
            finish();
        }
    }

    /**
     * Final step of the process: clears the ongoing flag, completes the state tracker, closes the
     * profiler measurement opened in start, drops the accessory and unregisters from the provider.
     */
    final void finish() {
        processTracker.setCardProcessOngoing(false);
        stateTracker.complete();
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS,
                "completed read card");
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        accessory = null;
        provider.removeProviderComponentListener(this);
    }

    @Override
    public final CardDetails getCardDetails() {
        return cardDetails;
    }

    @Override
    public final boolean requestAbort() {
        // Only one abort request is accepted, and only in the two abortable states; a rejected
        // request returns false.
        if (this.canBeAborted() && !this.aborted) {
            this.aborted = true;

            CardProcessDetailsState state = this.stateTracker.getProcessDetails().currentState();
            CardProcessDetailsStateDetails stateDetails = this.stateTracker.getProcessDetails()
                                                                           .currentStateDetails();

            // While connecting, the abort is forwarded only to the sub-step that matches the
            // current state details. When the details match neither branch, for example during the
            // update itself, only the flag is set and a later callback aborts.
            if (state == CardProcessDetailsState.CONNECTING_TO_ACCESSORY) {
                if (stateDetails == CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY &&
                        connectProcess != null && connectProcess.canBeAborted()) {
                    Log.d("CardProcess", "cancelling connect to accessory");
                    connectProcess.requestAbort();
                } else if (stateDetails ==
                        CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE &&
                        updateProcess != null && updateProcess.canBeAborted()) {
                    Log.d("CardProcess", "cancelling accessory update");
                    updateProcess.requestAbort();
                }
            } else if (state == CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION && cardComponent != null) {
                Log.d("CardProcess", "aborting read card on the card component");
                cardComponent.abort();
            } else {
                Log.d("CardProcess", "nothing to abort at the moment, will quit gracefully");
            }

        } else {
            return false;
        }

        // True means the request was accepted, not that a running step was stopped; the aborted
        // flag ends the process at the next step's callback.
        return true;
    }

    @Override
    public final boolean canBeAborted() {
        // Only the connecting and card-waiting states are abortable; created, finished and any
        // other states are not.
        switch (this.stateTracker.getProcessDetails().currentState()) {
            case CREATED:
            case COMPLETED:
            case FAILED:
            case ABORTED:
                return false;
            case CONNECTING_TO_ACCESSORY:
            case WAITING_FOR_CARD_PRESENTATION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {
        // not used here
    }

    @Override
    public final void onTransactionStateChange(Transaction transaction, TransactionState transactionState,
                                               boolean isFinal) {
        // not used here
    }

    @Override
    public final void onDisplayUpdate(String[] displayLines, DisplayUpdateType displayUpdateType, 
    		DisplayUpdateSupport displayUpdateSupport) {
        // Re-publishes the current state and details unchanged, adding only the new display lines
        // as converted by DisplayLineHelper.
        CardProcessDetails details = stateTracker.getProcessDetails();
        stateTracker.updateState(details.getState(), details.getStateDetails(),
                DisplayLineHelper.getLines(displayLines));
    }

}
