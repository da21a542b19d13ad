/*
 * Mutable store of five EMV transaction strings: application id and label, authorization code,
 * terminal verification result and transaction status information. It implements
 * EmvTransactionData with getters and setters. It can be built empty, built with all five values,
 * or updated from another EmvTransactionData through mergeWithReceiptDetails. No field is
 * validated or parsed, so whatever text is supplied is kept and returned unchanged.
 */
package io.mpos.shared.transactions;

import io.mpos.receipt.impl.EmvTransactionData;

public class DefaultReceiptDetails implements EmvTransactionData {
    private String mApplicationId;
    private String mApplicationLabel;
    private String mAuthorizationCode;
    private String mTerminalVerificationResult;
    private String mTransactionStatusInformation;

    public DefaultReceiptDetails() {}

    /**
     * All five parameters are strings, so their order matters: id, label, authorization code,
     * verification result, status information; the compiler cannot catch two of them being
     * swapped.
     */
    public DefaultReceiptDetails(String applicationId, String applicationLabel, String authorizationCode, String terminalVerificationResult, String transactionStatusInformation) {
        mApplicationId = applicationId;
        mApplicationLabel = applicationLabel;
        mAuthorizationCode = authorizationCode;
        mTerminalVerificationResult = terminalVerificationResult;
        mTransactionStatusInformation = transactionStatusInformation;
    }

    /**
     * Overlays field by field: each non-null value from the other data replaces the current one,
     * and a null keeps the existing value. Merging a partial result, such as one carrying only an
     * authorization code, therefore updates just that field. A null argument throws
     * NullPointerException at the first getter.
     */
    public void mergeWithReceiptDetails(EmvTransactionData receiptDetails) {
        if(receiptDetails.getApplicationId() != null) {
            mApplicationId = receiptDetails.getApplicationId();
        }
        if(receiptDetails.getApplicationLabel() != null) {
            mApplicationLabel = receiptDetails.getApplicationLabel();
        }
        if(receiptDetails.getTerminalVerificationResult() != null) {
            mTerminalVerificationResult = receiptDetails.getTerminalVerificationResult();
        }
        if(receiptDetails.getTransactionStatusInformation() != null) {
            mTransactionStatusInformation = receiptDetails.getTransactionStatusInformation();
        }
        if(receiptDetails.getAuthorizationCode() != null) {
            mAuthorizationCode = receiptDetails.getAuthorizationCode();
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
    public void setTerminalVerificationResult(String terminalVerificationResults) {
        mTerminalVerificationResult = terminalVerificationResults;
    }

    @Override
    public String getTransactionStatusInformation() {
        return mTransactionStatusInformation;
    }

    @Override
    public void setTransactionStatusInformation(String transactionStatusInformation) {
        mTransactionStatusInformation = transactionStatusInformation;
    }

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
