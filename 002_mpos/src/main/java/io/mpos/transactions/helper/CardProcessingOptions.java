/*
 * Value holder for how one kind of card payment may be processed: a permission, a secondary
 * permission, a limit, a cardholder verification method and an amount. It also defines the feature
 * and accessory-behavior enums that ProcessingOptionsContainer collects.
 */
package io.mpos.transactions.helper;

import java.math.BigDecimal;

public final class CardProcessingOptions {

    public enum Permission {
        ALLOWED,
        BLOCKED
    }

    public enum Feature {
        TIPPING,
        READ_LOYALTY_CARD
    }

    public enum AccessoryBehavior {
        NFC_ENABLE_REQUIRES_INTERACTION,
        NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD,
        QUICK_CHIP,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER,
    }

    public enum CardholderVerification {
        NONE,
        SIGNATURE,
        PIN,
        DEFAULT
    }

    /**
     * The fields are protected and mutable. secondaryPermission and limit can be set but have no
     * getter in this class.
     */
    protected Permission permission;
    protected Permission secondaryPermission;
    protected int limit;
    protected CardholderVerification cvm;
    protected BigDecimal amount;

    /**
     * A new instance is permissive: both permissions are ALLOWED, the limit is 0, verification is
     * DEFAULT and the amount is zero, which matches the allowed default that
     * ProcessingOptionsContainer builds.
     */
    public CardProcessingOptions() {
        permission = Permission.ALLOWED;
        secondaryPermission = Permission.ALLOWED;
        limit = 0;
        cvm = CardholderVerification.DEFAULT;
        amount = BigDecimal.ZERO;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public void setSecondaryPermission(Permission secondaryPermission) {
        this.secondaryPermission = secondaryPermission;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public CardholderVerification getCvm() {
        return cvm;
    }

    public void setCvm(CardholderVerification cvm) {
        this.cvm = cvm;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
