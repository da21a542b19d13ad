/*
 * Implements interaction by passing selections to the accessory's workflow interaction rather than
 * to the device. A selection request stores its listener, and for applications the offered list,
 * then asks the workflow for the matching TransactionAction. The workflow's answer arrives later
 * in continueWithAction, which casts the response and hands the result to the stored listener.
 * Confirmation is answered on the spot. Each stored listener is replaced by the next request of
 * its kind and is never cleared, so a response always reaches the most recent one.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public class GenericInteractionModule extends  AbstractInteractionModule {
    private static final String TAG = "GenericInteractionModule";

    /**
     * Kept so the success callback can report the whole offered list along with the chosen entry.
     */
    private List<ApplicationInformation> mAvailableApplications;
    private InteractionApplicationSelectionListener mInteractionApplicationSelectionListener;
    private InteractionCreditDebitSelectionListener mInteractionCreditDebitSelectionListener;

    public GenericInteractionModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    @Override
    public void requestConfirmation(InteractionConfirmationListener cardProcessingConfirmationListener) {
        // Confirmation is answered with YES right away.
        cardProcessingConfirmationListener.success(mAccessory, InteractionResult.YES);
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> applications, final String[] text, InteractionApplicationSelectionListener interactionApplicationSelectionListener){
        Log.d(TAG, "requesting application selection: applications="
                + applications + " text=" + text);

        // Both are stored before the request goes out, so they are in place whenever
        // continueWithAction delivers the answer.
        this.mInteractionApplicationSelectionListener = interactionApplicationSelectionListener;
        this.mAvailableApplications = applications;

        // We have to execute this action via the WorkflowInteraction
        // in order to get the user input (the application selection response)

        DefaultApplicationSelectionTransactionActionSupport transactionActionSupport = new DefaultApplicationSelectionTransactionActionSupport(applications, text);

        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, transactionActionSupport);
    }

    @Override
    public void requestCreditDebitSelection(final InteractionCreditDebitSelectionListener interactionCreditDebitSelectionListener) {
        Log.d(TAG, "requesting account selection");

        // Only the listener is remembered. The workflow request carries null support data because
        // no list of options is sent for this choice.
        this.mInteractionCreditDebitSelectionListener = interactionCreditDebitSelectionListener;

        // We have to execute this action via the WorkflowInteraction
        // in order to get the user input (the account selection response)

        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // Dispatches on the action and casts the response to the type for that action. A response
        // of any other type for these two actions throws ClassCastException.
        if(TransactionAction.APPLICATION_SELECTION.equals(action)) {
            TransactionActionApplicationSelectionResponse applicationInformationResponse = (TransactionActionApplicationSelectionResponse) response;
            Log.d(TAG, "Having a selected application=" + applicationInformationResponse.getApplicationInformation());

            returnApplicationSelectionResponseSuccess(applicationInformationResponse);
        } else if (action == TransactionAction.CREDIT_DEBIT_SELECTION) {
            TransactionActionCreditDebitSelectionResponse transactionActionCreditDebitSelectionResponse = (TransactionActionCreditDebitSelectionResponse) response;
            Log.d(TAG, "Having a selected account=" + transactionActionCreditDebitSelectionResponse.getType());

            returnCreditDebitSelectionResponseSuccess(transactionActionCreditDebitSelectionResponse);
        } else {
            // Any other action goes to the base class, which ignores it.
            super.continueWithAction(action, response);
        }
    }

    private void returnApplicationSelectionResponseSuccess(TransactionActionApplicationSelectionResponse transactionActionApplicationSelectionResponse) {
        // If no selection was requested, the listener is null and the response is dropped without
        // notice.
        if (mInteractionApplicationSelectionListener != null) {
            mInteractionApplicationSelectionListener.success(mAccessory, mAvailableApplications, transactionActionApplicationSelectionResponse.getApplicationInformation());
        }
    }

    private void returnCreditDebitSelectionResponseSuccess(TransactionActionCreditDebitSelectionResponse transactionActionCreditDebitSelectionResponse){
        if(mInteractionCreditDebitSelectionListener != null){
            mInteractionCreditDebitSelectionListener.success(mAccessory, transactionActionCreditDebitSelectionResponse.getType());
        }
    }
}
