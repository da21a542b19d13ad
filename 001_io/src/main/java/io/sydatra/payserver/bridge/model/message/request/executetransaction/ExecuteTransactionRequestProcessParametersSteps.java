/*
 * Groups the optional process steps of an execute request; it holds only an ask-for-tip step,
 * which stays null when none is set.
 */
package io.sydatra.payserver.bridge.model.message.request.executetransaction;

public class ExecuteTransactionRequestProcessParametersSteps {

    private ExecuteTransactionRequestProcessParametersAskForTip askForTip;

    public ExecuteTransactionRequestProcessParametersAskForTip getAskForTip() {
        return askForTip;
    }

    public void setAskForTip(ExecuteTransactionRequestProcessParametersAskForTip askForTip) {
        this.askForTip = askForTip;
    }
}
