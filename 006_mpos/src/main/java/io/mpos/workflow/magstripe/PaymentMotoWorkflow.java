/*
 * Runs a MOTO card payment on the payment accessory. It asks for card number, expiry date and CVV,
 * then for a zip code and a street for address verification. It then hands control to the
 * inherited step3_1_execute. When processing reports back through step3_2_executeOnAccessory, it
 * branches on the transaction status: it asks the merchant to confirm the verification results,
 * shows them, or shows a completion screen before finishing through the superclass. internalStart
 * fills the shared fields (interactionComponent, paymentDetailsWrapper, requirements), so it must
 * run before any prompt method. Each prompt first sets a transaction state, and abort uses that
 * state to decide whether to cancel the prompt on the device or defer to the superclass.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AbortReason;
import io.mpos.accessories.components.interaction.AskForCardDataListener;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.CardData;
import io.mpos.accessories.components.interaction.CardDataPrompt;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.accessories.components.interaction.parameters.AskForCardDataParameters;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.core.TransactionService;
import io.mpos.transactions.callbacks.OperationCallback;
import io.mpos.localization.prompts.CombinedMotoResultMapper;
import io.mpos.localization.prompts.DisplayTextFormatter;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.ProcessingOnDeviceMeasurement;
import io.mpos.shared.accessories.modules.DisplayHtmlData;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsManualInputWrapper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultAvsDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionVerificationResults;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.EnumSet;
import java.util.Locale;

public class PaymentMotoWorkflow extends AbstractWorkflow {

    /**
     * Looked up once in internalStart and null before that, which is why abort checks it for null
     * before using it.
     */
    private InteractionComponent interactionComponent;

    /**
     * Wraps the transaction's payment details; card data and the address verification details are
     * written through it rather than on the details object directly.
     */
    private PaymentDetailsManualInputWrapper paymentDetailsWrapper;

    /**
     * Set on the first abort and never cleared in this class, so any later abort call returns at
     * once and its callback is ignored.
     */
    private boolean aborting;

    /**
     * Reported by the accessory; only MOTO_ABORT_SKIPS_ENTRY is checked, and it turns an abort
     * during zip code or street entry into skipping that field.
     */
    private EnumSet<PaymentAccessoryRequirement> requirements;

    public PaymentMotoWorkflow(TransactionService transactionService, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        super(transactionService, configuration, locale, transaction, fragmentFactory);
    }

    @Override
    protected void internalStart() {
        Log.t("PaymentMotoWorkflow", "starting workflow: " + this);

        // Stop idle timer
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        // The cast requires the details to be a DefaultPaymentDetails. Verification is fixed to
        // NONE and the workflow type to MOTO before any prompt is shown.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        paymentDetails.setWorkflowType(TransactionWorkflowType.MOTO);

        interactionComponent = (InteractionComponent) transaction.getAccessory().getAccessoryComponent(AccessoryComponentType.INTERACTION);

        requirements = transaction.getAccessory().getPaymentAccessoryRequirements();

        paymentDetailsWrapper = new PaymentDetailsManualInputWrapper(paymentDetails);

        // Starts the on-device measurement. It is closed by reportEnd or reportEndWithError in a
        // later listener: "approved" after street entry, "cancel" on abort, "failed" on error.
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());

        // Runs last because its listener relies on the fields assigned above.
        askForCardData();
    }

    @Override
    public void abort(OperationCallback callback) {
        if (aborting) {
            return;
        }

        aborting = true;
        // These are the three states this workflow sets while one of its own prompts is open. If
        // the component is still busy, aborting it lets the active listener's aborted callback
        // route through handleAbortReason; otherwise the shopper abort is applied directly.
        if (Helper.isInEnum(transaction.getState(), new TransactionState[]{TransactionState.AWAITING_CARD_DATA_INPUT, TransactionState.AWAITING_ADDRESS_INPUT, TransactionState.AWAITING_VERIFICATION_RESULTS_CONFIRMATION})) {
            if (interactionComponent != null && interactionComponent.isBusy()) {
                interactionComponent.abort();
            } else {
                handleAbortReason(AbortReason.USER_ABORTED);
            }
        } else {
            // Outside the prompt states, the superclass handles the abort and receives the
            // callback.
            super.abort(callback);
        }
    }

    protected void askForCardData() {
        // The state is set before the prompt, so an abort arriving during card entry takes the
        // device-abort path above.
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_DATA_INPUT);

        // Requests three fields in the order card number, expiry date, CVV, with the idle screen
        // shown during entry.
        AskForCardDataParameters askForCardDataParameters = new AskForCardDataParameters.Builder(new CardDataPrompt[]{CardDataPrompt.CARD_NUMBER, CardDataPrompt.EXPIRY_DATE, CardDataPrompt.CVV})
                .showIdleScreen()
                .build();

        AccessoryOperations.showPromptWithType(transaction.getAccessory(), LocalizationPrompt.ASKING_FOR_CARD_DATA_INPUT, null, transaction.getType());

        interactionComponent.askForCardDataWithParameters(askForCardDataParameters, new AskForCardDataListener() {
            @Override
            public void success(CardData cardData) {
                onCardDataReceived((DefaultCardData) cardData);
            }

            @Override
            public void aborted(AbortReason abortReason) {
                handleAbortReason(abortReason);
            }

            @Override
            public void failure(MposError error) {
                // A device failure closes the measurement as "failed" and errors the transaction
                // with the terminal-error code and the device's error.
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);

                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
    }

    protected void askForZipcode() {
        askForNumber(InteractionPrompt.ENTER_ZIPCODE, new AskForNumberListener() {
            @Override
            public void success(String zipcode) {
                setPostcode(zipcode);

                // Continues to the next workflow step
                askForStreet();
            }

            @Override
            public void aborted(AbortReason abortReason) {
                // Example: an accessory with MOTO_ABORT_SKIPS_ENTRY where the user cancels the zip
                // prompt. setPostcode(null) still creates the address details, so askForStreet can
                // later set the street on them. Without the requirement, the abort ends the
                // transaction.
                if (requirements.contains(PaymentAccessoryRequirement.MOTO_ABORT_SKIPS_ENTRY)) {
                    setPostcode(null);
                    askForStreet();
                } else {
                    handleAbortReason(abortReason);
                }
            }

            @Override
            public void failure(MposError error) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);

                // Unlike card entry, a failure here goes to the inherited returnFailure rather
                // than errorTransaction.
                returnFailure(error);
            }
        });
    }

    protected void askForStreet() {
        askForNumber(InteractionPrompt.ENTER_STREET, new AskForNumberListener() {
            @Override
            public void success(String street) {
                setStreet2(street);
                // The measurement ends as "approved" once address entry is done, before the
                // inherited step3_1_execute carries the transaction on.
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");

                step3_1_execute();
            }

            @Override
            public void aborted(AbortReason abortReason) {
                if (requirements.contains(PaymentAccessoryRequirement.MOTO_ABORT_SKIPS_ENTRY)) {
                    setStreet2(null);
                    ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                    // The street is stored as null but the flow continues exactly as after a
                    // successful entry.
                    step3_1_execute();
                } else {
                    handleAbortReason(abortReason);
                }
            }

            @Override
            public void failure(MposError error) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);

                returnFailure(error);
            }
        });
    }

    @Override
    protected void step3_2_executeOnAccessory(boolean applicationSelectionRequired) {
        // Branches on the status left by processing; PENDING means the verification results still
        // need the merchant's decision.
        switch (transaction.getStatus()) {
            case PENDING:
                confirmVerificationResults();
                break;
            case APPROVED:
                showCompletion();
                break;
            case DECLINED:
                // Only a decline with DECLINED_VERIFICATION_FAILED shows the verification results;
                // any other decline code shows the plain completion screen.
                if (transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.DECLINED_VERIFICATION_FAILED) {
                    showVerificationResults();
                } else {
                    showCompletion();
                }
                break;
            case ERROR:
                errorTransaction(transaction.getError());
                break;
            default:
                // Any other status is treated as an invalid server response, and the status
                // details code is put into the error message.
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.TRANSACTION_DECLINED, String.format("Transaction returned with invalid state %s, now erroring transaction", transaction.getStatusDetails().getCode())));
        }
    }

    /**
     * Success is routed through the completion screen first. finishWithStatus calls
     * super.returnSuccess, so it does not loop back into this override.
     */
    @Override
    protected void returnSuccess() {
        showCompletion();
    }

    protected void onCardDataReceived(DefaultCardData cardData) {
        AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();

        // Switching to AWAITING_ADDRESS_INPUT keeps abort on the device path during both zip code
        // and street entry.
        transaction.propagateStateChange(TransactionState.AWAITING_ADDRESS_INPUT);

        AccessoryOperations.showPromptWithType(paymentAccessory, LocalizationPrompt.ASKING_FOR_CARD_DATA_INPUT, null, transaction.getType());

        // The card data is stored before the address prompts, so it is in place whether address
        // entry succeeds or is skipped.
        paymentDetailsWrapper.setCardData(cardData);

        askForZipcode();
    }

    private void showVerificationResults() {
        // The formatter is built from accessory type, display line width, accessory locale,
        // transaction type, workflow and status code; the same results are rendered as both HTML
        // and text lines.
        DisplayTextFormatter formatter = new DisplayTextFormatter(
                transaction.getAccessory().getType(),
                transaction.getAccessory().getDisplayModule().getLineWidth(),
                transaction.getAccessory().getLocale(),
                transaction.getType(),
                transaction.getWorkflow(),
                transaction.getStatusDetails().getCode());

        String[] htmlLines = formatter.formatHtmlLines(transaction.getVerificationResults());
        String[] textLines = formatter.formatTextLines(transaction.getVerificationResults());

        DisplayHtmlData displayHtmlData = new DisplayHtmlData.Builder(htmlLines).build();

        // Both display success and display failure call finishWithStatus, so a failed display
        // never stops the transaction from finishing.
        AccessoryOperations.displayHtmlWithCallback(transaction.getAccessory(), displayHtmlData, textLines, new GenericOperationSuccessFailureListener() {
            public void returnAfterHtmlFailure(Accessory accessory, MposError mposError) {
                finishWithStatus();
            }

            public void returnAfterHtmlSuccess(Accessory accessory, String[] strings) {
                finishWithStatus();
            }

            // The generic callbacks cast their arguments and forward them to the typed helpers
            // above.
            @Override
            public void onOperationFailure(Object accessory, MposError mposError) {
                returnAfterHtmlFailure((Accessory) accessory, mposError);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object result) {
                returnAfterHtmlSuccess((Accessory) accessory, (String[]) result);
            }
        });
    }

    private void confirmVerificationResults() {
        DefaultTransactionVerificationResults verificationResults = (DefaultTransactionVerificationResults) transaction.getVerificationResults();

        // A PENDING status without verification results cannot be confirmed, so the transaction is
        // errored instead.
        if(verificationResults == null) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "Transaction returned without verification results, now erroring transaction"));
            return;
        }

        // This state lets abort cancel the confirmation prompt on the device.
        transaction.propagateStateChange(TransactionState.AWAITING_VERIFICATION_RESULTS_CONFIRMATION);

        AccessoryOperations.showPromptWithType(transaction.getAccessory(), LocalizationPrompt.PROCESSING_TRANSACTION, null, transaction.getType());

        CombinedMotoResultMapper mapper = new CombinedMotoResultMapper();
        // The combined MOTO result picks the prompt; getLocalizedPromptLines turns it into
        // centered lines for the confirmation dialog.
        LocalizationPrompt prompt = mapper.map(verificationResults.getCombinedMotoResult());
        String[] promptLines = getLocalizedPromptLines(transaction.getAccessory(), prompt);

        AskForConfirmationInteractionParameters options = new AskForConfirmationInteractionParameters.Builder(promptLines)
                .build();

        // A second measurement covers the merchant's decision and ends as "approved", "cancel" or
        // "failed".
        ProcessingOnDeviceMeasurement.reportBegin(this.getProfiler());
        interactionComponent.askForConfirmation(options, new AskForConfirmationListener() {
            @Override
            public void success(ConfirmationKey confirmationKey) {
                // Only OK finalizes the transaction; any other key rejects it with
                // DECLINED_MERCHANT_REJECTED.
                if (confirmationKey == ConfirmationKey.OK) {
                    ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");

                    step6_finalize();
                } else {
                    ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");

                    abortTransaction(TransactionStatusDetailsCodes.DECLINED_MERCHANT_REJECTED);
                }
            }

            // This listener's aborted callback carries no reason, so it is always treated as a
            // user abort.
            @Override
            public void aborted() {
                handleAbortReason(AbortReason.USER_ABORTED);
            }

            @Override
            public void failure(MposError error) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);

                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
    }

    private void showCompletion() {
        // Both outcomes of the inherited completion display lead to finishWithStatus, so a display
        // failure still finishes the transaction.
        displayCompletedWithStatus(new GenericOperationSuccessFailureListener() {
            public void returnAfterCompletionFailure(Accessory accessory, MposError mposError) {
                finishWithStatus();
            }

            public void returnAfterCompletionSuccess(Accessory accessory, Void aVoid) {
                finishWithStatus();
            }

            @Override
            public void onOperationFailure(Object accessory, MposError mposError) {
                returnAfterCompletionFailure((Accessory) accessory, mposError);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object result) {
                returnAfterCompletionSuccess((Accessory) accessory, (Void) result);
            }
        });
    }

    private void finishWithStatus() {
        // Only APPROVED reports success; every other status, including a decline, is reported as
        // failure with the transaction's error.
        if (transaction.getStatus() == TransactionStatus.APPROVED) {
            super.returnSuccess();
        } else {
            super.returnFailure(transaction.getError());
        }
    }

    private String[] getLocalizedPromptLines(PaymentAccessory accessory, LocalizationPrompt prompt) {
        // Guards against a null transaction. The workflow type is read only when the transaction
        // type is known, and null is passed on otherwise.
        TransactionType transactionType = transaction != null ? transaction.getType() : null;
        TransactionWorkflowType transactionWorkflowType = transactionType != null ? transaction.getWorkflow() : null;

        return LocalizationServer.getInstance().getCenteredLocalizationArray(
                new LocalizationPromptParameters.Builder(prompt)
                        .initFromPaymentAccessory(accessory)
                        .subPromptFromTransactionTypeAndWorkflowType(transactionType, transactionWorkflowType)
                        .build());
    }

    private void setPostcode(String postcode) {
        // Creates a new details object on each call, replacing any earlier one; setStreet2 depends
        // on this having run first, which both call paths in this class ensure.
        DefaultAvsDetails avsDetails = new DefaultAvsDetails();
        avsDetails.setPostcode(postcode);

        paymentDetailsWrapper.setAvsDetails(avsDetails);
    }

    private void setStreet2(String street) {
        paymentDetailsWrapper.getAvsDetails().setStreet(street);
    }

    private void askForNumber(InteractionPrompt prompt, AskForNumberListener askForNumberListener) {
        // The idle screen is off for number entry; the same limits are used for both the zip code
        // and the street.
        AskForNumberInteractionParameters parameters = new AskForNumberInteractionParameters.Builder(prompt)
                .showIdleScreen(false)
                .maximumNumberOfDigits((byte) -1)
                .minimumNumberOfDigits((byte) 0)
                .build();

        interactionComponent.askForNumber(parameters, askForNumberListener);
    }

    private void handleAbortReason(AbortReason abortReason) {
        // The measurement is closed as "cancel" for every abort reason, including those the switch
        // below ignores.
        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");

        // TIMED_OUT maps to ABORTED_PRESENT_CARD_TIMED_OUT and USER_ABORTED to
        // ABORTED_SHOPPER_ABORTED; other reasons leave the transaction state unchanged here.
        switch (abortReason) {
            case TIMED_OUT:
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
                break;
            case USER_ABORTED:
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                break;
            default: // Nothing to do for other abort reasons
        }
    }
}
