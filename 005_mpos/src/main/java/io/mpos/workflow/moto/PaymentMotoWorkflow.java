/*
 * Runs a MOTO card payment as a chain of asynchronous prompts on the accessory's interaction
 * component. It asks for card number, expiry and CVV, then a postcode and a street, and stores
 * each into the payment details through a wrapper. After the inherited execution step, the server
 * status decides one of three outcomes: the merchant is asked to confirm the combined verification
 * result, the transaction is voided, or it errors. Each step starts the next from its listener's
 * success callback, so the order is fixed and nothing blocks. A flag shared by abort and the
 * number prompts tells a requested cancel apart from a skipped entry.
 */
package io.mpos.workflow.moto;

import io.mpos.internal.processing.TransactionProcessor;
import io.mpos.internal.workflow.callback.WorkflowCallback;
import io.mpos.internal.workflow.abort.AbortCallback;
import io.mpos.accessories.components.AccessoryComponentType;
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
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMotoWrapper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.AskForMotoResultConfirmation;
import io.mpos.shared.transactions.DefaultAvsDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionVerificationResults;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Locale;

/**
 * MOTO workflow: asks for card data and address, then lets the merchant confirm the verification results.
 */
public class PaymentMotoWorkflow extends TransactionWorkflow {

    private static final String TAG = PaymentMotoWorkflow.class.getSimpleName();

    /**
     * Looked up in internalStart and null before that, which is why abort checks it before use.
     */
    private InteractionComponent interactionComponent;
    /**
     * Created in internalStart around the transaction's payment details; card data and address
     * entries are all written through it.
     */
    private PaymentDetailsMotoWrapper motoWrapper;
    /**
     * Read by the aborted callback of the number prompts: when true, a cancelled prompt ends the
     * transaction; when false, it counts as an empty entry.
     */
    private boolean abortRequested;

    public PaymentMotoWorkflow(final TransactionProcessor transactionProcessor, final Configuration configuration,
                               final Locale locale, final DefaultTransaction transaction,
                               final WorkflowCallback workflowCallback) {
        super(transactionProcessor, configuration, locale, transaction, workflowCallback);
    }

    @Override
    public void abort(final AbortCallback abortCallback) {
        // The flag must be set before the component is aborted below, because that abort fires the
        // prompt's aborted callback, which reads it.
        abortRequested = true;
        // This class handles the abort itself only in the three input-waiting states; every other
        // state falls through to the inherited handling with the callback.
        if (transaction.getState() == TransactionState.AWAITING_CARD_DATA_INPUT ||
                transaction.getState() == TransactionState.AWAITING_ADDRESS_INPUT ||
                transaction.getState() == TransactionState.AWAITING_VERIFICATION_RESULTS_CONFIRMATION) {
            // While a prompt is showing, cancelling it lets that prompt's own aborted callback end
            // the transaction. With no busy prompt, nothing would call back, so the transaction is
            // aborted here directly.
            if (interactionComponent != null && interactionComponent.isBusy()) {
                interactionComponent.abort();
            } else {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
        } else {
            super.abort(abortCallback);
        }
    }

// =============================== TRANSACTION STEPS ============================================ //

    @Override
    protected void internalStart() {
        Log.t(TAG, "starting workflow: " + this);

        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // No cardholder verification step runs in this flow, so the detailed verification is fixed
        // to NONE and the workflow type set to MOTO.
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        paymentDetails.setWorkflowType(TransactionWorkflowType.MOTO);
        // Must be assigned before requestCardData, which uses it without a null check.
        interactionComponent = (InteractionComponent) transaction.getAccessory().getAccessoryComponent(AccessoryComponentType.INTERACTION);
        motoWrapper = new PaymentDetailsMotoWrapper(paymentDetails);
        requestCardData();
    }

    protected void requestCardData() {
        // The state is changed before prompting so that abort recognises a cancel during card
        // entry.
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_DATA_INPUT);
        // Card number, expiry and CVV are asked in one prompt. Success goes on to handleCardData,
        // a cancel aborts with the shopper code, and a failure errors with the terminal code.
        AskForCardDataParameters cardDataParameters = new AskForCardDataParameters.Builder(new CardDataPrompt[]{
                CardDataPrompt.CARD_NUMBER,
                CardDataPrompt.EXPIRY_DATE,
                CardDataPrompt.CVV})
                .showIdleScreen()
                .build();
        DisplayHelper.showPrompt(transaction.getAccessory(), LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
        interactionComponent.askForCardDataWithParameters(cardDataParameters, new AskForCardDataListener() {
            @Override
            public void success(CardData cardData) {
                handleCardData((DefaultCardData) cardData);
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }

            @Override
            public void failure(MposError mposError) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        });
    }

    protected void requestZipCode() {
        askForNumber(InteractionPrompt.ENTER_ZIPCODE, new ResultCallback() {
            @Override
            public void onResult(final String zipCode) {
                // On a skipped prompt the value is null, but storePostcode still creates the
                // address object that storeStreet needs.
                storePostcode(zipCode);
                requestStreet();
            }
        });
    }

    protected void requestStreet() {
        askForNumber(InteractionPrompt.ENTER_STREET, new ResultCallback() {
            @Override
            public void onResult(final String street) {
                storeStreet(street);
                // Street is the last entry; the inherited step3_1_execute carries the transaction
                // on from here.
                step3_1_execute();
            }
        });

    }

    @Override
    protected void step3_2_executeOnAccessory(final boolean success) {
        // For example, PENDING leads to the merchant confirmation, and DECLINED voids with the
        // server's own status details code. Any other status errors with an invalid-response code.
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            confirmVerificationResults();
        } else if (transaction.getStatus() == TransactionStatus.DECLINED) {
            voidTransaction(transaction.getStatusDetails().getCode());
        } else {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.TRANSACTION_DECLINED,
                    String.format("Transaction returned with invalid state %s, now erroring transaction", transaction.getStatusDetails().getCode())));
        }
    }

    @Override
    protected void returnSuccess() {
        // Success is reported only after the completion display finishes; see showCompletion.
        showCompletion();
    }

    @Override
    protected void returnFailure(MposError mposError) {
        super.returnFailure(mposError);
    }

    protected void handleCardData(final DefaultCardData cardData) {
        AbstractPaymentAccessory accessory = transaction.getAccessory();

        // The address state keeps abort in its own branch during the postcode and street prompts.
        transaction.propagateStateChange(TransactionState.AWAITING_ADDRESS_INPUT);
        DisplayHelper.showPrompt(accessory, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
        // Card data is stored before the postcode prompt starts, so it is in the wrapper before
        // any address entry.
        storeCardData(cardData);
        requestZipCode();
    }

    private void confirmVerificationResults() {
        AskForConfirmationInteractionParameters askForConfirmationParameters;
        String[] textArray;

        final DefaultTransactionVerificationResults verificationResults = (DefaultTransactionVerificationResults) transaction.getVerificationResults();

        // Checked before the state change, so a response without results errors without ever
        // showing a confirmation prompt.
        if (verificationResults == null) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.TRANSACTION_DECLINED,
                    "Transaction returned without verification results, now erroring transaction"));
            return;
        }

        transaction.propagateStateChange(TransactionState.AWAITING_VERIFICATION_RESULTS_CONFIRMATION);

        DisplayHelper.showPrompt(transaction.getAccessory(), LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
        // The combined MOTO result picks which confirmation text is shown, and that text is
        // localized for the accessory.
        LocalizationPrompt result = promptForResult(verificationResults.getCombinedMotoResult());
        textArray = localizePrompt(transaction.getAccessory(), result);

        askForConfirmationParameters = new AskForConfirmationInteractionParameters.Builder(textArray).build();

        interactionComponent.askForConfirmation(askForConfirmationParameters, new AskForConfirmationListener() {
            @Override
            public void success(ConfirmationKey confirmationKey) {
                // Only OK finalizes the payment; any other key is treated as the merchant
                // rejecting it.
                if (confirmationKey == ConfirmationKey.OK) {
                    step6_finalize();
                } else {
                    abortTransaction(TransactionStatusDetailsCodes.DECLINED_MERCHANT_REJECTED);
                }
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }

            @Override
            public void failure(MposError mposError) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        });
    }


    private void showCompletion() {

        // If the completion display fails, the failure is reported instead of success.
        displayCompletedWithStatus(new GenericOperationSuccessFailureListener() {
            @Override
            public void onOperationSuccess(Object accessory, Object result) {
                // The qualified super call is needed: calling returnSuccess() here would re-enter
                // the override and show completion again, endlessly.
                PaymentMotoWorkflow.super.returnSuccess();
            }

            @Override
            public void onOperationFailure(Object accessory, MposError mposError) {
                returnFailure(mposError);
            }
        });
    }

    // =============================== ACCESSORY 																				======== //

    private String[] localizePrompt(PaymentAccessory accessory, LocalizationPrompt prompt) {
        LocalizationServer s = LocalizationServer.getInstance();

        // The text lines are built from the accessory's display settings plus a sub-prompt taken
        // from the transaction, and centered for the display.
        String[] expectedOutput = s.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt).initFromPaymentAccessory(accessory)
                .subPromptFromTransaction(transaction).build());

        return expectedOutput;
    }

    private void storePostcode(final String postcode) {
        // A fresh address object replaces any earlier one on each call. storeStreet writes into
        // this object, so the postcode must always be stored first.
        DefaultAvsDetails avsDetails = new DefaultAvsDetails();
        avsDetails.setPostcode(postcode);
        motoWrapper.setAvsDetails(avsDetails);
    }

    private void storeStreet(final String street) {
        motoWrapper.getAvsDetails().setStreet(street);
    }

    private void storeCardData(final DefaultCardData cardData) {
        // Only the SRED value, KSN and masked PAN are copied into a new card data object that is
        // set on the wrapper.
        motoWrapper.setCardData(new DefaultCardData(cardData.getSred(), cardData.getKsn(), cardData.getMaskedPan()));
    }

    private void askForNumber(final InteractionPrompt prompt, final ResultCallback callback) {
        // Unlike the card data prompt, the idle screen is turned off for number entry.
        AskForNumberInteractionParameters askForNumberParameters =
                new AskForNumberInteractionParameters.Builder(prompt)
                        .showIdleScreen(false)
                        .build();
        interactionComponent.askForNumber(askForNumberParameters, new AskForNumberListener() {
            @Override
            public void success(String zipCode) {
                // The same success path serves both the postcode and the street prompts; the
                // entered text goes straight to the caller's callback.
                callback.onResult(zipCode);
            }

            @Override
            public void aborted() {
                // A cancel while abortRequested is false is taken as a skipped entry, and the flow
                // continues with null.
                if (abortRequested) {
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                } else {
                    callback.onResult(null);
                }
            }

            @Override
            public void failure(MposError mposError) {
                // A failure here goes to returnFailure directly rather than errorTransaction with
                // a status code, as the other prompts do.
                returnFailure(mposError);
            }
        });
    }

    /**
     * Receives the entered text, or null for a skipped entry, and starts the next step of the
     * chain.
     */
    private interface ResultCallback {
        void onResult(final String result);
    }

    private LocalizationPrompt promptForResult(AskForMotoResultConfirmation confirmationType) {
        // Each verification outcome maps to its own prompt. The default branch falls back to the
        // DATA_NOT_CHECKED text, the same one used for that explicit case.
        switch (confirmationType) {
            case ALL_MATCH:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_ALL_MATCH;
            case CVV_MATCH_ONLY:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_CVV_MATCH_ONLY;
            case ADDRESS_MATCH_ONLY:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_ADDRESS_MATCH_ONLY;
            case NO_DATA_MATCHES:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_NO_DATA_MATCHES;
            case DATA_NOT_CHECKED:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED;
            default:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED;
        }
    }

}
