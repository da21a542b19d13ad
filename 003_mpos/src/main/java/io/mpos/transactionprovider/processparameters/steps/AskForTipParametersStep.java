/*
 * Process-parameter step of type ASK_FOR_TIP that holds a suggested amount, which stays null until
 * setSuggestedAmount is called.
 */
package io.mpos.transactionprovider.processparameters.steps;

import java.math.BigDecimal;

public class AskForTipParametersStep implements TransactionProcessParametersStep {

    private BigDecimal mSuggestedAmount;

    @Override
    public StepType getType() {
        return StepType.ASK_FOR_TIP;
    }

    public void setSuggestedAmount(BigDecimal suggestedAmount) {
        this.mSuggestedAmount = suggestedAmount;
    }

    public BigDecimal getSuggestedAmount() {
        return mSuggestedAmount;
    }

}
