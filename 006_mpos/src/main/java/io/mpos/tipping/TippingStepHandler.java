/*
 * Runs the tipping step of a transaction: after checking its preconditions it asks the accessory's
 * tipping component for either a tip or a total amount. It then writes the answer into the
 * transaction parameters before reporting to the step listener. start fills the fields that the
 * callback, applyTipAmount and abort read, so abort has an effect only after start has reached the
 * tipping component. An abort by the user or an accessory that requires an update still lets the
 * step succeed, leaving the amount unchanged.
 */
package io.mpos.tipping;

import io.mpos.steps.TransactionProcessContext;
import io.mpos.steps.tipping.TippingStep;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipAmountBuilder;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.accessories.components.input.parameters.AskForTotalAmountBuilder;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;
import io.mpos.transactions.parameters.DefaultTransactionParameters;

import java.math.BigDecimal;

public class TippingStepHandler implements TippingStep {

    private TippingProcessStepParameters stepParameters;
    private DefaultTransactionParameters transactionParameters;
    private TippingAccessoryComponent tippingComponent;
    /**
     * abort passes the request to the component only while this is true; each callback of
     * askForTip sets it back to false.
     */
    private boolean askingForTip;

    public TippingStepHandler(TippingProcessStepParameters stepParameters) {
        this.stepParameters = stepParameters;
    }

    @Override
    public void start(TransactionProcessContext context, final SuccessFailureListener listener) {
        // A session identifier means the transaction is already registered, so its amount can no
        // longer change through a tip.
        if(context.getSessionIdentifier() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Asking for tip is not possible when starting with the session identifier, the transaction was already registered."));
            return;
        }
        this.askingForTip = true;
        // If the accessory has no tipping component, the lookup gives null, which is handled just
        // below.
        this.tippingComponent = (TippingAccessoryComponent) context.getAccessory().getAccessoryComponent(AccessoryComponentType.TIPPING);
        if(tippingComponent == null) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "The accessory does not support tipping!"));
            return;
        }
        if(tippingComponent.isBusy()) {
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "The accessory is busy!"));
            return;
        }
        this.transactionParameters = (DefaultTransactionParameters) context.getTransactionParameters();
        // A tip given in advance would be counted twice if the device also asked for one, so the
        // step fails instead.
        if(transactionParameters.getIncludedTipAmount() != null) {
            listener.onFailure(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Adding tip on device cannot be requested if you have already specified includedTipAmount in TransactionParameters!"));
            return;
        }
        // The details state changes only after every precondition has passed.
        context.setProcessDetailsState(TransactionProcessDetailsStateDetails.PREPARING_TRANSACTION_ASKING_FOR_TIP);
        AskForTipParameters askForTipParameters = null;
        // Total mode asks the customer for the full amount, and only this builder offers
        // zeroAmountDefaultsToTransactionAmount; the else branch asks for the tip alone.
        if(stepParameters.isAskForTotalAmount()) {
            AskForTotalAmountBuilder builder = new AskForTipParameters.Builder().
                    askForTotalAmount(transactionParameters.getAmount(), transactionParameters.getCurrency()).
                    suggestedAmount(stepParameters.getSuggestedAmount()).
                    showAddTipConfirmationScreen(stepParameters.isShowAddTipConfirmationScreen()).
                    showTotalAmountConfirmationScreen(stepParameters.isShowTotalAmountConfirmationScreen()).
                    zeroAmountDefaultsToTransactionAmount(stepParameters.isZeroAmountDefaultsToTransactionAmount()).
                    maxTipAmount(stepParameters.getMaxTipAmount());
            Integer integerDigits = stepParameters.getIntegerDigits();
            Integer fractionDigits = stepParameters.getFractionDigits();
            // A number format is set only when both digit counts are given; with one or none the
            // builder keeps its own format.
            if(integerDigits != null && fractionDigits != null) {
                builder.numberFormat(stepParameters.getIntegerDigits(), stepParameters.getFractionDigits());
            }
            askForTipParameters = builder.build();
        } else {
            AskForTipAmountBuilder builder = new AskForTipParameters.Builder().
                    askForTipAmount(transactionParameters.getAmount(), transactionParameters.getCurrency()).
                    suggestedAmount(stepParameters.getSuggestedAmount()).
                    showAddTipConfirmationScreen(stepParameters.isShowAddTipConfirmationScreen()).
                    showTotalAmountConfirmationScreen(stepParameters.isShowTotalAmountConfirmationScreen()).
                    maxTipAmount(stepParameters.getMaxTipAmount());
            Integer integerDigits = stepParameters.getIntegerDigits();
            Integer fractionDigits = stepParameters.getFractionDigits();
            if(integerDigits != null && fractionDigits != null) {
                builder.numberFormat(stepParameters.getIntegerDigits(), stepParameters.getFractionDigits());
            }
            askForTipParameters = builder.build();
        }
        tippingComponent.askForTip(askForTipParameters, new AskForTipListener2() {

            @Override
            public void success(BigDecimal tipAmount) {
                askingForTip = false;
                // The amounts are updated before onSuccess, so whatever runs after this step sees
                // the tipped total.
                applyTipAmount(tipAmount);
                listener.onSuccess(null);
            }

            @Override
            public void aborted() {
                askingForTip = false;
                // An abort is treated as success with no tip, so the transaction goes on with its
                // original amount.
                listener.onSuccess(null);
            }

            @Override
            public void failure(MposError error) {
                askingForTip = false;
                // an accessory that needs an update lets the transaction go on without a tip
                if(error.getErrorType() == ErrorType.ACCESSORY_REQUIRES_UPDATE) {
                    listener.onSuccess(null);
                } else {
                    listener.onFailure(error);
                }
            }

        });
    }

    /**
     * In total mode the entered value becomes the new amount and the tip is the difference: amount
     * 10.00 and entry 12.50 give amount 12.50 and tip 2.50, while entry 10.00 gives a tip of null.
     * compareTo ignores scale, so 10 and 10.00 count as equal. In tip mode, amount 10.00 and tip
     * 2.00 give amount 12.00 and tip 2.00; a tip of 0 is stored as zero, not null.
     */
    private void applyTipAmount(BigDecimal tipAmount) {
        if (stepParameters.isAskForTotalAmount()) {
            BigDecimal includedTipAmount = tipAmount.subtract(transactionParameters.getAmount());
            if (includedTipAmount.compareTo(BigDecimal.ZERO) == 0) {
                includedTipAmount = null;
            }
            transactionParameters.setAmount(tipAmount);
            transactionParameters.setIncludedTipAmount(includedTipAmount);
        } else {
            BigDecimal totalAmount = transactionParameters.getAmount().add(tipAmount);
            transactionParameters.setAmount(totalAmount);
            transactionParameters.setIncludedTipAmount(tipAmount);
        }
    }

    @Override
    public void abort() {
        if(askingForTip) {
            if(tippingComponent != null) {
                tippingComponent.abort();
            }
        }
    }
}
