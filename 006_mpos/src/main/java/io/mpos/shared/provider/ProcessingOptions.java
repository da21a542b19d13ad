/*
 * Holds per-scheme or per-terminal processing settings: status, fallback status and retries, CVM,
 * the no-CVM limit and co-branding support. The fields are plain mutable values with defaults. The
 * nested Behavior and Feature enums name flags kept elsewhere. ProviderHelper checks
 * Behavior.QUICK_CHIP and Behavior.US_EMV_REFUND_WORKFLOW to pick charge and refund workflows.
 */
package io.mpos.shared.provider;

import java.math.BigDecimal;

/**
 * Options that control how transactions are processed.
 */
public final class ProcessingOptions {

    /**
     * UNKNOWN covers values that fit none of the other constants.
     */
    public enum Status {
        ALLOWED,
        BLOCKED,
        UNKNOWN // for cases where above enums don't fit
    }

    public enum CVM {
        NONE,
        SIGNATURE,
        PIN,
        DEFAULT,
        UNKNOWN // for cases where above enums don't fit
    }

    /**
     * The values are tested as set membership on the processing options container; ProviderHelper
     * reads QUICK_CHIP and US_EMV_REFUND_WORKFLOW.
     */
    public enum Behavior {
        NFC_ENABLE_REQUIRES_INTERACTION,
        NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD,
        QUICK_CHIP,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER,
        US_EMV_REFUND_WORKFLOW,
        PREFERRED_AID_SELECTION,
        VOID_ON_MAGSTRIPE_FALLBACK,
        VOID_ON_TRY_ANOTHER_CARD,
        UNABLE_TO_GO_ONLINE_AS_ARC_WHEN_ERROR,
        UNKNOWN // for cases where above enums don't fit
    }

    public enum Feature {
        TIPPING,
        READ_LOYALTY_CARD,
        OFFLINE_TRANSACTION_PROCESSING,
        PIN_ENTRY_BYPASS,
        UNKNOWN // for cases where above enums don't fit
    }

    /**
     * The defaults apply with the no-argument constructor: allowed, allowed fallback, zero
     * retries, CVM DEFAULT, a zero no-CVM limit and co-branding on.
     */
    protected Status mStatus = Status.ALLOWED;
    protected Status mFallbackStatus = Status.ALLOWED;
    protected int mFallbackRequiredRetries = 0;
    protected CVM mCvm = CVM.DEFAULT;
    protected BigDecimal mNoCvmLimit = BigDecimal.ZERO;

    protected boolean mCoBrandingSupported = true;

    public ProcessingOptions() {

    }

    /**
     * Stores each argument as given, with no null or range checks, so null enums or a null limit
     * pass through to the getters.
     */
    public ProcessingOptions(Status status, Status fallbackStatus, int fallbackRequiredRetries, CVM cvm,
                             BigDecimal noCvmLimit, boolean coBrandingSupported) {
        mStatus = status;
        mFallbackStatus = fallbackStatus;
        mFallbackRequiredRetries = fallbackRequiredRetries;
        mCvm = cvm;
        mNoCvmLimit = noCvmLimit;
        mCoBrandingSupported = coBrandingSupported;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public Status getFallbackStatus() {
        return mFallbackStatus;
    }

    public void setFallbackStatus(Status fallbackStatus) {
        mFallbackStatus = fallbackStatus;
    }

    public int getFallbackRequiredRetries() {
        return mFallbackRequiredRetries;
    }

    public void setFallbackRequiredRetries(int fallbackRequiredRetries) {
        mFallbackRequiredRetries = fallbackRequiredRetries;
    }

    public CVM getCvm() {
        return mCvm;
    }

    public void setCvm(CVM cvm) {
        mCvm = cvm;
    }

    public BigDecimal getNoCvmLimit() {
        return mNoCvmLimit;
    }

    public void setNoCvmLimit(BigDecimal noCvmLimit) {
        mNoCvmLimit = noCvmLimit;
    }

    public boolean isCoBrandingSupported() {
        return mCoBrandingSupported;
    }

    public void setCoBrandingSupported(boolean coBrandingSupported) {
        mCoBrandingSupported = coBrandingSupported;
    }

}
