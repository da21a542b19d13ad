/*
 * Answers an accessory's interaction requests. Confirmations get YES at once, while application
 * and credit/debit selection are forwarded as TransactionActions to the accessory's workflow
 * interaction. Each request stores its listener, and for applications the offered list, in fields.
 * The answer arrives later through continueWithAction, which casts the response by action type and
 * passes the choice to the stored listener. Other actions go to the parent class, and DCC
 * selection is refused with UnsupportedOperationException. Only one pending request of each kind
 * is remembered, since a new request overwrites the stored listener.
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
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

/**
 * Generic interaction module. Forwards the application and account selection
 * requests of the {@link io.mpos.accessories.payment.PaymentAccessory} to its
 * workflow interaction and immediately returns a positive response for confirmations.
 */
public class GenericInteractionModule extends AbstractInteractionModule {

    private static final String TAG = "GenericInteractionModule";

    /**
     * Set by requestApplicationSelection and read when the APPLICATION_SELECTION response arrives;
     * it is not cleared after the callback.
     */
    private InteractionApplicationSelectionListener mInteractionApplicationSelectionListener;
    /**
     * Kept so the success callback can report the full offered list together with the chosen
     * application.
     */
    private List<ApplicationInformation> mAvailableApplications;

    private InteractionCreditDebitSelectionListener mInteractionCreditDebitSelectionListener;

    public GenericInteractionModule(PaymentAccessory pAccessory) {
        super(pAccessory);
    }

    @Override
    public void requestConfirmation(InteractionConfirmationListener pInteractionConfirmationListener) {
        // accept all confirmations
        pInteractionConfirmationListener.success(mAccessory, InteractionResult.YES);
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> pApplications, String[] pText, InteractionApplicationSelectionListener pInteractionApplicationSelectionListener) {
        Log.d(TAG, "requesting application selection: applications=" + pApplications + " text=" + pText);
        mInteractionApplicationSelectionListener = pInteractionApplicationSelectionListener;
        mAvailableApplications = pApplications;
        DefaultApplicationSelectionTransactionActionSupport applicationSupport = new DefaultApplicationSelectionTransactionActionSupport(pApplications, pText);
        // Nothing is returned here; the selection reaches the listener only when the workflow
        // calls continueWithAction with APPLICATION_SELECTION.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, applicationSupport);
    }

    @Override
    public void requestCreditDebitSelection(InteractionCreditDebitSelectionListener pInteractionDebitCreditSelectionListener) {
        Log.d(TAG, "requesting account selection");
        mInteractionCreditDebitSelectionListener = pInteractionDebitCreditSelectionListener;
        // No action support is passed for this action; the chosen type comes back in a
        // TransactionActionCreditDebitSelectionResponse.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }

    @Override
    public void continueWithAction(TransactionAction pAction, TransactionActionResponse pActionResponse) {
        if (TransactionAction.APPLICATION_SELECTION.equals(pAction)) {
            // The cast expects an application-selection response for this action; any other
            // response type throws ClassCastException.
            TransactionActionApplicationSelectionResponse applicationSelectionResponse = (TransactionActionApplicationSelectionResponse) pActionResponse;
            Log.d(TAG, "Having a selected application=" + applicationSelectionResponse.getApplicationInformation());
            returnApplicationSelectionResponseSuccess(applicationSelectionResponse);
        } else if (pAction == TransactionAction.CREDIT_DEBIT_SELECTION) {
            TransactionActionCreditDebitSelectionResponse creditDebitSelectionResponse = (TransactionActionCreditDebitSelectionResponse) pActionResponse;
            Log.d(TAG, "Having a selected account=" + creditDebitSelectionResponse.getType());
            returnCreditDebitSelectionResponseSuccess(creditDebitSelectionResponse);
        } else {
            super.continueWithAction(pAction, pActionResponse);
        }
    }

    @Override
    public void requestDccSelection(Transaction pTransaction, DccSelectionRequestListener pDccSelectionRequestListener) {
        throw new UnsupportedOperationException("Not able to request DCC selection on unsupported device.");
    }

    private void returnApplicationSelectionResponseSuccess(TransactionActionApplicationSelectionResponse pResponse) {
        // If no request came first, the response is dropped without calling anything.
        if (mInteractionApplicationSelectionListener != null) {
            mInteractionApplicationSelectionListener.success(mAccessory, mAvailableApplications, pResponse.getApplicationInformation());
        }
    }

    private void returnCreditDebitSelectionResponseSuccess(TransactionActionCreditDebitSelectionResponse pResponse) {
        if (mInteractionCreditDebitSelectionListener != null) {
            mInteractionCreditDebitSelectionListener.success(mAccessory, pResponse.getType());
        }
    }
}
