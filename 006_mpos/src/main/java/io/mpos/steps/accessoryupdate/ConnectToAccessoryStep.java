/*
 * Connects to an accessory through the AccessoryModule and reports the result through a
 * StepCallback. Along the way it turns provider and connection events into process states on the
 * context's state notifier. execute checks for an early abort, posts the connecting state,
 * registers a provider component listener and starts the connection. The connection's onCompleted
 * callback ends the step as aborted, failed or successful, and each path tears down, which
 * unregisters the provider listener and drops the AccessoryProcess handle. requestAbort may be
 * called at any time and is forwarded to the connection while one is in progress.
 */
package io.mpos.steps.accessoryupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.messages.ProcessContext;
import io.mpos.processes.TransactionProcessStateNotifier;
import io.mpos.utils.LocalizationUtils;
import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.DefaultProviderComponentListener;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionType;

public class ConnectToAccessoryStep extends BaseProcessStep implements Abortable {

    private final AccessoryModule accessoryModule;
    private final AccessoryParameters accessoryParameters;
    private Provider provider;
    private StepCallback<AccessoryStepResult> listener;
    private TransactionType transactionType;
    private DefaultProviderComponentListener providerComponentListener;
    private TransactionProcessStateNotifier statusHandler;
    private AccessoryProcess accessoryProcess;

    public ConnectToAccessoryStep(Provider provider, AccessoryModule accessoryModule, AccessoryParameters accessoryParameters, ProcessContext context) {
        super("ConnectToAccessoryStep", context);
        this.provider = provider;
        this.accessoryModule = accessoryModule;
        this.accessoryParameters = accessoryParameters;
    }

    /**
     * The transaction type is only used to label the states and errors posted to the notifier.
     */
    public void execute(TransactionType transactionType, StepCallback<AccessoryStepResult> listener) {
        super.start();

        this.listener = listener;
        this.transactionType = transactionType;
        // Kept for the listener callbacks below, which post through it.
        this.statusHandler = context.getStateNotifier();

        // An abort requested before execute ends the step at once as ABORTED, with no connection
        // attempt and no listener registered.
        if (abortRequested) {
            listener.onResult(new AccessoryStepResult(ResultStatus.ABORTED));
            return;
        }

        statusHandler.postDetailsWithType(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY, transactionType);

        addProviderListener();
        connectToAccessory();
    }

    private void addProviderListener() {
        // Any transaction state change seen while connecting is reported as plain PROCESSING,
        // whatever the actual state.
        providerComponentListener = new DefaultProviderComponentListener() {
            @Override
            public void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean stateApproved) {
                TransactionProcessDetailsState state = TransactionProcessDetailsState.PROCESSING;
                TransactionProcessDetailsStateDetails details = TransactionProcessDetailsStateDetails.PROCESSING;
                statusHandler.postState(state, details);
            }

            @Override
            public void onDisplayUpdate(String[] displayLines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport support) {
                // Reader display lines are forwarded only while the process is in PROCESSING or
                // PROCESSING_COMPLETED; in any other state, such as still connecting, they are
                // dropped. The lines are trimmed and posted with the current details unchanged.
                final TransactionProcessDetailsStateDetails currentStateDetails = statusHandler.getDetails().getStateDetails();
                switch (currentStateDetails) {
                    case PROCESSING:
                    case PROCESSING_COMPLETED:
                        context.getStateNotifier().postDetailsWithInformation(statusHandler.getDetails().getStateDetails(), LocalizationUtils.trimAll(displayLines));
                        break;
                    default:
                        // NOOP
                }
            }
        };

        provider.addProviderComponentListener(providerComponentListener);
    }

    private void connectToAccessory() {
        // The returned AccessoryProcess is kept so requestAbort can cancel the connection attempt.
        accessoryProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {

            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Only a retrying connection is surfaced, as waiting-for-reader with the module's
                // information text; other progress updates are ignored.
                switch (details.getStateDetails()) {
                    case CONNECTING_TO_ACCESSORY_RETRYING:
                        statusHandler.postDetailsWithInformation(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER, details.getInformation());
                        break;
                    default:
                        //noop
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // An abort flagged while connecting overrides the actual outcome, even a
                // successful connection. Here the result is delivered before teardown.
                if (abortRequested) {
                    listener.onResult(new AccessoryStepResult(ResultStatus.ABORTED));
                    teardown();
                    return;
                }
                if (details.getState() == AccessoryProcessDetailsState.FAILED) {
                    MposError error = details != null ? details.getError() : null;
                    finishWithError(accessory, details, error);
                } else {
                    finish(accessory, details);
                }
            }
        });
    }

    private void finish(Accessory accessory, AccessoryProcessDetails details) {
        log.trace("finalize");
        teardown();
        listener.onResult(new AccessoryStepResult(ResultStatus.SUCCESS, accessory, details));
    }

    private void finishWithError(Accessory accessory, AccessoryProcessDetails details, MposError error) {
        log.infoWithError("finalizeTheStep", error);
        // The error is posted to the notifier before the result, and the failed result still
        // carries the accessory and details from the module.
        statusHandler.postError(error, false, transactionType);
        teardown();
        listener.onResult(new AccessoryStepResult(ResultStatus.FAILED, accessory, details));
    }

    @Override
    public boolean requestAbort() {
        log.info("requestAbort");
        abortRequested = true;
        if(accessoryProcess != null) {
            accessoryProcess.requestAbort();
        }
        return true;
    }

    @Override
    public boolean canBeAborted() {
        return true;
    }

    @Override
    protected void teardown() {
        // Clearing accessoryProcess means a later requestAbort only sets the flag and is not
        // forwarded to a finished connection.
        provider.removeProviderComponentListener(providerComponentListener);
        accessoryProcess = null;
        super.teardown();
    }

    @Override
    public String toString() {
        return "ConnectToAccessoryStep{" +
                "accessoryModule=" + accessoryModule +
                ", accessoryParameters=" + accessoryParameters +
                ", provider=" + provider +
                ", listener=" + listener +
                ", transactionType=" + transactionType +
                ", providerComponentListener=" + providerComponentListener +
                ", statusHandler=" + statusHandler +
                ", accessoryProcess=" + accessoryProcess +
                '}';
    }
}
