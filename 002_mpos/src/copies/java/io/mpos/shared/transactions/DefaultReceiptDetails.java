/*
 * Stores the EMV values a receipt shows as plain strings behind the EmvTransactionData interface:
 * application id and label, authorization code, terminal verification result and transaction
 * status information. Values arrive through the all-fields constructor, through the setters, or
 * through mergeWithReceiptDetails, which layers a later data set over the current one field by
 * field.
 */
package io.mpos.shared.transactions;

import io.mpos.core.transactions.receipts.EmvTransactionData;

public class DefaultReceiptDetails implements EmvTransactionData {

    private String mApplicationId;
    private String mApplicationLabel;
    private String mAuthorizationCode;
    private String mTerminalVerificationResult;
    private String mTransactionStatusInformation;

    public DefaultReceiptDetails() {
    }

    /**
     * Takes the five values by position, all as String, so swapping two arguments still compiles;
     * any of them may be null.
     */
    public DefaultReceiptDetails(String applicationId, String applicationLabel, String authorizationCode,
                                 String terminalVerificationResult, String transactionStatusInformation) {
        mApplicationId = applicationId;
        mApplicationLabel = applicationLabel;
        mAuthorizationCode = authorizationCode;
        mTerminalVerificationResult = terminalVerificationResult;
        mTransactionStatusInformation = transactionStatusInformation;
    }

    /**
     * Only non-null values from the source replace the current ones, so a partial update keeps
     * earlier data. For example, with mApplicationId "A1" and a source whose id is null but whose
     * label is "L", the id stays "A1" and the label becomes "L". An empty string is not null, so
     * it does overwrite. Each source getter is called twice, once for the check and once for the
     * copy.
     */
    public void mergeWithReceiptDetails(EmvTransactionData emvTransactionData) {
        if (emvTransactionData.getApplicationId() != null) {
            mApplicationId = emvTransactionData.getApplicationId();
        }
        if (emvTransactionData.getApplicationLabel() != null) {
            mApplicationLabel = emvTransactionData.getApplicationLabel();
        }
        if (emvTransactionData.getTerminalVerificationResult() != null) {
            mTerminalVerificationResult = emvTransactionData.getTerminalVerificationResult();
        }
        if (emvTransactionData.getTransactionStatusInformation() != null) {
            mTransactionStatusInformation = emvTransactionData.getTransactionStatusInformation();
        }
        if (emvTransactionData.getAuthorizationCode() != null) {
            mAuthorizationCode = emvTransactionData.getAuthorizationCode();
        }
    }

    @Override
    public String getApplicationId() {
        return mApplicationId;
    }

    @Override
    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    @Override
    public String getApplicationLabel() {
        return mApplicationLabel;
    }

    @Override
    public void setApplicationLabel(String applicationLabel) {
        mApplicationLabel = applicationLabel;
    }

    @Override
    public String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    @Override
    public void setAuthorizationCode(String authorizationCode) {
        mAuthorizationCode = authorizationCode;
    }

    @Override
    public String getTerminalVerificationResult() {
        return mTerminalVerificationResult;
    }

    @Override
    public void setTerminalVerificationResult(String terminalVerificationResult) {
        mTerminalVerificationResult = terminalVerificationResult;
    }

    @Override
    public String getTransactionStatusInformation() {
        return mTransactionStatusInformation;
    }

    @Override
    public void setTransactionStatusInformation(String transactionStatusInformation) {
        mTransactionStatusInformation = transactionStatusInformation;
    }

    /**
     * Prints all five fields, each in quotes, with a null field shown as null.
     */
    @Override
    public String toString() {
        return "DefaultReceiptDetails{" +
                "mApplicationId='" + mApplicationId + '\'' +
                ", mApplicationLabel='" + mApplicationLabel + '\'' +
                ", mAuthorizationCode='" + mAuthorizationCode + '\'' +
                ", mTerminalVerificationResult='" + mTerminalVerificationResult + '\'' +
                ", mTransactionStatusInformation='" + mTransactionStatusInformation + '\'' +
                '}';
    }

}
