/*
 * Asks the shopper for a tip on the accessory's tipping component and adds the result to the
 * transaction parameters. execute checks, in order, that no session identifier is set, that a
 * tipping component exists and is idle, and that no tip is already included. It fails the listener
 * at the first problem it finds. It then sets the asking-for-tip state details and starts the
 * prompt, whose callback updates the amount and reports back.
 */
package io.mpos.core.process.steps.handlers;

import io.mpos.core.process.steps.ParametersStepContext;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.parameters.DefaultTransactionParameters;

import java.math.BigDecimal;

public class AskForTipStep implements ParametersStepHandler {

    private BigDecimal suggestedAmount;
    private TippingAccessoryComponent tippingComponent;
    /**
     * cancel reads this flag to decide whether there is a prompt to abort; each tipping callback
     * resets it to false.
     */
    private boolean tipRequested;
    private DefaultTransactionParameters parameters;


    public AskForTipStep(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
    }

    @Override
    public void execute(final ParametersStepContext context, final SuccessFailureListener listener) {
        // A session identifier means the transaction is already registered, so its amount can no
        // longer change; the step fails before touching the accessory.
        if (context.getSessionIdentifier() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Asking for tip is not possible when starting with the session identifier, the transaction was already registered."));
            return;
        }

        tipRequested = true;
        // The cast assumes the component registered under TIPPING is a TippingAccessoryComponent.
        tippingComponent = (TippingAccessoryComponent) context.getAccessory().getAccessoryComponent(AccessoryComponentType.TIPPING);

        if (tippingComponent == null) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "The accessory does not support tipping!"));
            return;
        }
        if (tippingComponent.isBusy()) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "The accessory is busy!"));
            return;
        }

        // The parameters object is changed in place when a tip arrives, so the context must supply
        // a DefaultTransactionParameters, or this cast throws ClassCastException.
        parameters = (DefaultTransactionParameters) context.getParameters();

        // A tip given here as well would be added on top of one already included.
        if (parameters.getIncludedTipAmount() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Adding tip on device cannot be requested if you have already specified includedTipAmount in TransactionParameters!"));
            return;
        }

        context.setStateDetails(TransactionProcessDetailsStateDetails.PREPARING_TRANSACTION_ASKING_FOR_TIP);

        AskForTipParameters askForTipParameters = new AskForTipParameters.Builder().askForTipAmount(parameters.getAmount(), parameters.getCurrency())
                .suggestedAmount(suggestedAmount)
                .build();

        tippingComponent.askForTip(askForTipParameters, new AskForTipListener2() {
            @Override
            public void success(BigDecimal tipAmount) {
                tipRequested = false;

                // For example, an amount of 10.00 with a tip of 1.50 becomes an amount of 11.50
                // with an included tip of 1.50, so the amount always contains the tip.
                BigDecimal totalAmount = parameters.getAmount().add(tipAmount);
                parameters.setAmount(totalAmount);
                parameters.setIncludedTipAmount(tipAmount);

                listener.onSuccess(null);
            }

            @Override
            public void aborted() {
                tipRequested = false;

                // An abort counts as success and leaves the amount unchanged, so the executor goes
                // on to the next step.
                listener.onSuccess(null);
            }

            @Override
            public void failure(MposError error) {
                tipRequested = false;

                // A device error is passed on unchanged, which ends the executor's run.
                listener.onFailure(error);
            }
        });
    }

    @Override
    public void cancel() {
        // The abort is sent only after execute got past the session check and found a component.
        if (tipRequested && tippingComponent != null) {
            tippingComponent.abort();
        }
    }
}
