package io.mpos.payment.callbacks;

/**
 * Callback with a single yes/no result, used here by the signature and identification steps.
 */
public interface BooleanCallback {
    /**
     * Called when the required verification has been made
     *
     * @param result whether the verification was successful or not
     */
    void onVerificationResult(boolean result);
}
