/*
 * Transactions block of settings; signature actions stay disabled unless the file sets the flag to
 * true.
 */
package io.sydatra.payserver.server.service.setup.config.model;

public class TransactionsSettings {
    boolean enableSignatureActions = false;

    public boolean isEnableSignatureActions() {
        return enableSignatureActions;
    }

    public void setEnableSignatureActions(boolean enableSignatureActions) {
        this.enableSignatureActions = enableSignatureActions;
    }
}
