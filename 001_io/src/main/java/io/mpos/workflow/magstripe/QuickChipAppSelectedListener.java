/*
 * Once the processing prompt has been shown, hands the application the shopper chose back to the
 * card processing module so the transaction continues. A failure to show the prompt errors the
 * transaction.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/* package */ final class QuickChipAppSelectedListener implements GenericOperationSuccessFailureListener {

    private QuickChipIccWorkflow workflow;
    /**
     * The application the shopper chose, kept from construction and passed on once the prompt
     * display succeeds.
     */
    private ApplicationInformation information;

    /* package */ QuickChipAppSelectedListener(QuickChipIccWorkflow workflow, ApplicationInformation applicationInformationSelected) {
        this.workflow = workflow;
        this.information = applicationInformationSelected;
    }

    @Override
    public void onOperationFailure(Object object, MposError mposError) {
        workflow.errorTransaction();
    }

    @Override
    public void onOperationSuccess(Object object, Object o) {
        // The continuation result goes to a QuickChipAppFinishListener, which acts only on
        // failure.
        workflow.transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(workflow.transaction, information, new QuickChipAppFinishListener(workflow));
    }
}
