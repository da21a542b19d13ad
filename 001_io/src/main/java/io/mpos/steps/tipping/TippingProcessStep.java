/*
 * Asks the accessory for a tip, or for a new total, and writes the result into the transaction's
 * amount and included tip. start checks its preconditions in order and fails the listener if a
 * session identifier exists, if the tipping component is missing or busy, or if an included tip is
 * already set. It then updates the process state, builds AskForTipParameters in total or tip mode
 * and calls askForTip. Every askForTip callback clears the busy flag that abort depends on. A user
 * abort and an update-required error both report success, so the chain carries on without a tip.
 */
package io.mpos.steps.tipping;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipAmountBuilder;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.accessories.components.input.parameters.AskForTotalAmountBuilder;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.steps.TransactionProcessContext;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;
import io.mpos.transactions.parameters.DefaultTransactionParameters;

import java.math.BigDecimal;

public final class TippingProcessStep implements TippingStep {

    /**
     * Set to true after the session check and cleared only by an askForTip callback; abort does
     * something only while it is true.
     */
    private boolean busy;
    private TippingProcessStepParameters parameters;
    /**
     * Cast from the context's parameters. The callbacks change the amount and the included tip on
     * this same object, and that is how the result reaches the transaction.
     */
    private DefaultTransactionParameters transactionParameters;
    private TippingAccessoryComponent tippingComponent;

    public TippingProcessStep(final TippingProcessStepParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public final void start(TransactionProcessContext context, SuccessFailureListener listener) {
        // A session identifier means the transaction was already registered, so the step fails
        // here before it touches the accessory.
        if (context.getSessionIdentifier() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    "Asking for tip is not possible when starting with the session identifier, the transaction was already registered."));
            return;
        }

        this.busy = true;

        // Fail fast if we don't have the tipping component

        tippingComponent = (TippingAccessoryComponent) context.getAccessory().getAccessoryComponent(AccessoryComponentType.TIPPING);
        // A missing component fails the step with ACCESSORY_COMPONENT_NOT_FOUND. A component of
        // another class would already have thrown ClassCastException at the cast above.
        if (tippingComponent == null) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "The accessory does not support tipping!"));
            return;
        }

        if (tippingComponent.isBusy()) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "The accessory is busy!"));
            return;
        }

        // The cast requires the context's parameters to be DefaultTransactionParameters, because
        // the callbacks need its setters.
        transactionParameters = (DefaultTransactionParameters) context.getTransactionParameters();

        // If we already know about included tip, we cannot ask for it again
        if (transactionParameters.getIncludedTipAmount() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    "Adding tip on device cannot be requested if you have already specified includedTipAmount in TransactionParameters!"));
            return;
        }

        // The state is set only after every check has passed, so a failed precondition leaves the
        // reported state unchanged.
        context.setProcessDetailsState(TransactionProcessDetailsStateDetails.PREPARING_TRANSACTION_ASKING_FOR_TIP);

        AskForTipParameters askForTipParameters;
        // Total mode has the user enter the whole amount, and tip mode asks for the tip alone.
        // Only total mode passes zeroAmountDefaultsToTransactionAmount.
        if (parameters.isAskForTotalAmount()) {
            AskForTotalAmountBuilder askForTipBuilder;
            askForTipBuilder = new AskForTipParameters.Builder().askForTotalAmount(transactionParameters.getAmount(), transactionParameters.getCurrency());
            askForTipBuilder.suggestedAmount(parameters.getSuggestedAmount());
            askForTipBuilder.showConfirmationScreen(parameters.isShowConfirmationScreen());
            askForTipBuilder.zeroAmountDefaultsToTransactionAmount(parameters.isZeroAmountDefaultsToTransactionAmount());
            Integer integerDigits = parameters.getIntegerDigits();
            Integer fractionDigits = parameters.getFractionDigits();
            // numberFormat is called only when both digit counts are given; if only one is set, it
            // is ignored.
            if (integerDigits != null && fractionDigits != null) {
                askForTipBuilder.numberFormat(parameters.getIntegerDigits(), parameters.getFractionDigits());
            }

            askForTipParameters = askForTipBuilder.build();
        } else {
            AskForTipAmountBuilder askForTipBuilder;
            askForTipBuilder = new AskForTipParameters.Builder().askForTipAmount(transactionParameters.getAmount(), transactionParameters.getCurrency());
            askForTipBuilder.suggestedAmount(parameters.getSuggestedAmount());
            askForTipBuilder.showConfirmationScreen(parameters.isShowConfirmationScreen());
            Integer integerDigits = parameters.getIntegerDigits();
            Integer fractionDigits = parameters.getFractionDigits();
            if (integerDigits != null && fractionDigits != null) {
                askForTipBuilder.numberFormat(parameters.getIntegerDigits(), parameters.getFractionDigits());
            }

            askForTipParameters = askForTipBuilder.build();
        }

        tippingComponent.askForTip(askForTipParameters, new AskForTipListener2() {
            @Override
            public final void success(BigDecimal tipAmount) {
                busy = false;

                if (parameters.isAskForTotalAmount()) {
                    /*
                     The user could have modified the total amount, so we compare it with the original amount from
                     the transaction parameters and through this deduce the tip amount that the user had set.
                     */
                    BigDecimal newAmount;
                    newAmount = tipAmount;
                    // Example: an amount of 20.00 and an entered total of 23.50 give a tip of 3.50
                    // and an amount of 23.50. An entered total lower than the amount gives a
                    // negative tip, which is stored as it is.
                    BigDecimal includedTipAmount = newAmount.subtract(transactionParameters.getAmount());
                    // compareTo is used instead of equals, so a zero at any scale, such as 0.00,
                    // becomes a null tip.
                    includedTipAmount = includedTipAmount.compareTo(BigDecimal.ZERO) == 0 ? null : includedTipAmount;
                    transactionParameters.setAmount(newAmount);
                    transactionParameters.setIncludedTipAmount(includedTipAmount);

                } else {
                    BigDecimal includedTipAmount;
                    includedTipAmount = tipAmount;
                    // Example: an amount of 20.00 and a tip of 3.50 give an amount of 23.50 and a
                    // tip of 3.50. A zero tip is stored as zero here, whereas total mode stores
                    // null.
                    BigDecimal newAmount = transactionParameters.getAmount().add(includedTipAmount);
                    transactionParameters.setAmount(newAmount);
                    transactionParameters.setIncludedTipAmount(includedTipAmount);
                }
                listener.onSuccess(null);
            }

            @Override
            public final void aborted() {
                busy = false;
                // A user abort counts as success and leaves the parameters unchanged, so the chain
                // goes on to the next step.
                listener.onSuccess(null);
            }

            @Override
            public final void failure(MposError mposError) {
                busy = false;
                // An accessory that requires an update skips tipping instead of failing the process
                if (mposError.getErrorType() == ErrorType.ACCESSORY_REQUIRES_UPDATE) {
                    listener.onSuccess(null);
                } else {
                    // Any other error is passed on unchanged through onFailure, which makes
                    // ProcessStepChain stop.
                    listener.onFailure(mposError);
                }
            }
        });
    }

    @Override
    public final void abort() {
        // Acts only while a request is marked busy; once a callback has cleared the flag, a late
        // abort does nothing.
        if (busy && tippingComponent != null) {
            tippingComponent.abort();
        }
    }
}
