/*
 * Declares a getter and a setter for each of five string values: application id, application
 * label, authorization code, terminal verification result and transaction status information.
 */
package io.mpos.receipt.impl;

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
