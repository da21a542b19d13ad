/*
 * Carries the customer's answer to a signature request: the signature bytes, whether the signature
 * was verified, and whether signing happens on the receipt instead.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class TransactionActionCustomerSignatureResponse extends TransactionActionResponse {

    private byte[] mSignature;
    private boolean mOnReceipt;
    private boolean mVerified;

    public TransactionActionCustomerSignatureResponse(byte[] signature, boolean verified, boolean onReceipt) {
        mVerified = verified;
        mOnReceipt = onReceipt;

        // On-receipt mode drops any passed bytes, so getSignature returns null. Otherwise a
        // verified response needs bytes, while an unverified one may carry null.
        if(onReceipt){
            mSignature = null;
        } else {
            if (signature == null && verified == true) {
                throw new IllegalArgumentException("you must provide a signature!");
            }
            if (signature != null) {
                mSignature = signature;
            }
        }
    }


    public byte[] getSignature() {
        return mSignature;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public void setVerified(boolean verified) {
        mVerified = verified;
    }

    public boolean isOnReceipt() {
        return mOnReceipt;
    }

    public void setOnReceipt(boolean onReceipt) {
        mOnReceipt = onReceipt;
    }
}
