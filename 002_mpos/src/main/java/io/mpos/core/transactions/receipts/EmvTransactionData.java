/*
 * Getter and setter pairs for a transaction's EMV data: application id and label, authorization
 * code, terminal verification result and transaction status information.
 */
package io.mpos.core.transactions.receipts;

public interface EmvTransactionData {

    String getApplicationId();
    void setApplicationId(String applicationId);

    String getApplicationLabel();
    void setApplicationLabel(String applicationLabel);

    String getAuthorizationCode();
    void setAuthorizationCode(String authorizationCode);

    String getTerminalVerificationResult();
    void setTerminalVerificationResult(String terminalVerificationResult);

    String getTransactionStatusInformation();
    void setTransactionStatusInformation(String transactionStatusInformation);
}
