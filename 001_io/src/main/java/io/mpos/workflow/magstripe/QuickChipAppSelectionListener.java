/*
 * Receives the result of the on-device application selection request. A choice first shows the
 * processing prompt and then continues through QuickChipAppSelectedListener, while a failed
 * selection errors the transaction.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.localization.LocalizationPrompt;

import java.util.List;

/* package */ final class QuickChipAppSelectionListener implements InteractionApplicationSelectionListener {

    private QuickChipIccWorkflow workflow;

    /* package */ QuickChipAppSelectionListener(QuickChipIccWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(Accessory accessory, List<ApplicationInformation> applicationInformations, ApplicationInformation applicationInformationSelected) {
        // The offered list is not used. Only the selected entry is carried forward, after the
        // prompt display completes.
        PaymentWorkflowHelper.displayPrompt(workflow.transaction.getAccessory(), new QuickChipAppSelectedListener(workflow, applicationInformationSelected), LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    @Override
    public void failure(Accessory accessory, List<ApplicationInformation> applicationInformations, MposError mposError) {
        // No retry is made: any selection failure ends the transaction through errorTransaction.
        workflow.errorTransaction();
    }
}
