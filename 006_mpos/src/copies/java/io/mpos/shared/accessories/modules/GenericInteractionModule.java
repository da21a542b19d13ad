/*
 * Forwards selection requests from the card workflow to the accessory's workflow interaction as
 * transaction actions, and routes the answers back. Each request method first stores its listener,
 * plus any data the answer will need, then calls requestAction; continueWithAction later casts the
 * response by action type and hands the result to the stored listener. Confirmation is the
 * exception: it is answered at once with YES and never reaches the workflow interaction. Listeners
 * stay in their fields after use, so a new request of the same kind replaces the earlier listener.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionDccSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.shared.transactions.actionsupport.DefaultDccSelectionTransactionActionSupport;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.Arrays;
import java.util.List;

public class GenericInteractionModule extends AbstractInteractionModule {
    private static final String TAG = GenericInteractionModule.class.getSimpleName();
    /**
     * Held from requestDccSelection so the DCC answer is reported with the same transaction it was
     * asked for.
     */
    private Transaction transaction;
    private InteractionApplicationSelectionListener mInteractionApplicationSelectionListener;
    private InteractionCreditDebitSelectionListener mInteractionCreditDebitSelectionListener;
    private DccSelectionRequestListener mDccSelectionListener;
    /**
     * Kept from the last application selection request so the success callback can report the full
     * offered list alongside the chosen entry.
     */
    private List<ApplicationInformation> mAvailableApplications;

    public GenericInteractionModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void requestConfirmation(InteractionConfirmationListener listener) {
        // Answers YES right away on the caller's thread; no prompt is sent to the accessory.
        listener.success(mAccessory, InteractionResult.YES);
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> applications, String[] title,
            InteractionApplicationSelectionListener listener) {

        Log.d(TAG, "requesting application selection: applications=" + applications + " text=" + Arrays.toString(title));

        // The listener and list are stored before requestAction so they are in place whenever the
        // answer comes back through continueWithAction, even if it arrives during that call.
        mInteractionApplicationSelectionListener = listener;
        mAvailableApplications = applications;

        DefaultApplicationSelectionTransactionActionSupport support = new DefaultApplicationSelectionTransactionActionSupport(applications, title);
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, support);
    }

    @Override
    public void requestCreditDebitSelection(InteractionCreditDebitSelectionListener listener) {
        Log.d(TAG, "requesting account selection");

        mInteractionCreditDebitSelectionListener = listener;

        // No action support is passed for credit/debit selection; the answer carries only the
        // chosen account type.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }


    @Override
    public void requestDccSelection(Transaction transaction, DccSelectionRequestListener listener) {
        Log.d(TAG, "requesting dcc selection");

        mDccSelectionListener = listener;

        this.transaction = transaction;

        DefaultDccSelectionTransactionActionSupport support = new DefaultDccSelectionTransactionActionSupport(transaction);

        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.DCC_SELECTION, support);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // Each cast assumes the response class matches the action, e.g. APPLICATION_SELECTION must
        // come with a TransactionActionApplicationSelectionResponse, otherwise a
        // ClassCastException is thrown. Actions not listed go to the superclass, whose default
        // does nothing.
        switch (action) {

            case APPLICATION_SELECTION:
                TransactionActionApplicationSelectionResponse applicationSelectionResponse = (TransactionActionApplicationSelectionResponse) response;
                Log.d(TAG, "Having a selected application=" + applicationSelectionResponse.getApplicationInformation());
                returnApplicationSelectionResponseSuccess(applicationSelectionResponse);
                break;
            case CREDIT_DEBIT_SELECTION:
                TransactionActionCreditDebitSelectionResponse creditDebitSelectionResponse = (TransactionActionCreditDebitSelectionResponse) response;
                Log.d(TAG, "Having a selected account=" + creditDebitSelectionResponse.getType());
                returnCreditDebitSelectionResponseSuccess(creditDebitSelectionResponse);
                break;
            case DCC_SELECTION:
                TransactionActionDccSelectionResponse transactionActionDccSelectionResponse = (TransactionActionDccSelectionResponse) response;
                Log.d(TAG, "Having a selected dcc=" + transactionActionDccSelectionResponse.getSelected());
                returnDccSelectionResponseSuccess(transactionActionDccSelectionResponse);
                break;
            default:
                super.continueWithAction(action, response);
                break;
        }
    }


    private void returnApplicationSelectionResponseSuccess(TransactionActionApplicationSelectionResponse response) {
        // With no stored listener the selection is dropped silently.
        if (mInteractionApplicationSelectionListener != null) {
            mInteractionApplicationSelectionListener.success(mAccessory, mAvailableApplications, response.getApplicationInformation());
        }
    }

    private void returnCreditDebitSelectionResponseSuccess(TransactionActionCreditDebitSelectionResponse response) {
        if (mInteractionCreditDebitSelectionListener != null) {
            mInteractionCreditDebitSelectionListener.success(mAccessory, response.getType());
        }
    }

    private void returnDccSelectionResponseSuccess(TransactionActionDccSelectionResponse response) {
        if (mDccSelectionListener != null) {
            // Only ORIGINAL and CONVERTED trigger a callback; any other selection leaves the
            // listener uncalled.
            switch (response.getSelected()) {
                case ORIGINAL:
                    mDccSelectionListener.originalSelected(transaction);
                    break;
                case CONVERTED:
                    mDccSelectionListener.convertedSelected(transaction);
                    break;
                default:
                    break;
            }
        }
    }
}
