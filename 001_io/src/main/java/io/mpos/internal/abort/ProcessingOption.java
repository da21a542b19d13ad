/*
 * Holds one set of processing rules (an access state, a default state, a limit, a CVM type and an
 * amount) and the enums that describe them, plus the accessory behaviours and features a container
 * collects separately. A fresh instance starts ALLOWED with limit 0, CVM DEFAULT and amount zero,
 * the same values the container's allowed fallback is given.
 */
package io.mpos.internal.abort;

import java.math.BigDecimal;

public final class ProcessingOption {

    private AccessState state = AccessState.ALLOWED;
    private AccessState defaultState = AccessState.ALLOWED;

    private int limit = 0;
    private CvmType cvm = CvmType.DEFAULT;
    /**
     * Amount starts at BigDecimal.ZERO; the setter stores whatever reference it receives, null
     * included.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    public final AccessState getState() {
        return state;
    }

    public final void setState(final AccessState state) {
        this.state = state;
    }

    public final AccessState getDefaultState() {
        return defaultState;
    }

    public final void setDefaultState(final AccessState defaultState) {
        this.defaultState = defaultState;
    }

    public final int getLimit() {
        return limit;
    }

    public final void setLimit(final int limit) {
        this.limit = limit;
    }

    public final CvmType getCvm() {
        return cvm;
    }

    public final void setCvm(final CvmType cvm) {
        this.cvm = cvm;
    }

    public final BigDecimal getAmount() {
        return amount;
    }

    public final void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public enum AccessState {

        ALLOWED, BLOCKED

    }

    public enum CvmType {

        NONE, SIGNATURE, PIN, DEFAULT

    }

    public enum AccessoryBehavior {
        NFC_ENABLE_REQUIRES_INTERACTION,
        NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD,
        QUICK_CHIP,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER
    }

    public enum Feature {
        TIPPING,
        READ_LOYALTY_CARD,
        OFFLINE_TRANSACTION_PROCESSING
    }

}
