/*
 * Turns the merchant's credit/debit answer into the workflow's creditSelected flag and then
 * continues with customer verification; the cancel action means credit and the bypass action means
 * debit.
 */
package io.mpos.workflow.magstripe;

import io.mpos.workflow.callbacks.CancelBypassCallback;
import io.mpos.shared.helper.Log;

final class CreditDebitSelectionCallback implements CancelBypassCallback {

    private UsMagstripeWorkflow workflow;

    CreditDebitSelectionCallback(UsMagstripeWorkflow workflow){
        this.workflow = workflow;
    }

    @Override
    public void cancel() {
        Log.t("USMagstripeWorkflow", "merchant selected credit");
        // The flag must be set before selectCustomerVerification runs, because that method reads
        // it to choose between signature and the debit amount check.
        this.workflow.creditSelected = true;
        this.workflow.selectCustomerVerification();
    }

    @Override
    public void bypass() {
        Log.t("USMagstripeWorkflow", "merchant selected debit");
        this.workflow.creditSelected = false;
        this.workflow.selectCustomerVerification();
    }

}
