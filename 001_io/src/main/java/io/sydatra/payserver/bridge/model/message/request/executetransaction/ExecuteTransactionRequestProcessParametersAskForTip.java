package io.sydatra.payserver.bridge.model.message.request.executetransaction;

import java.math.BigDecimal;

/**
 * The ask-for-tip step, with an optional suggested tip amount.
 */
public class ExecuteTransactionRequestProcessParametersAskForTip {
    private BigDecimal suggestedAmount;

    public BigDecimal getSuggestedAmount() {
        return suggestedAmount;
    }

    public void setSuggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
    }
}
