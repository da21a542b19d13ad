/*
 * Reports, for one payment accessory, which transaction information should be shown: the
 * lights-on-display variant when the accessory's features include NO_LIGHTS_DISPLAY, otherwise the
 * default. Instances compare equal and hash alike when they hold equal accessories and equal
 * transactions, with a null field matching only null.
 */
package io.mpos.shared.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.process.information.TransactionInformationConstants;
import io.mpos.transactionprovider.TransactionInformation;
import io.mpos.transactions.Transaction;

/**
 * Supports updating the transaction information on lights and/or display.
 *
 */
public class DefaultDisplayUpdateSupport implements DisplayUpdateSupport {

    /**
     * Must hold a PaymentAccessory, since needsLightsDisplay casts it; any other Accessory makes
     * that call throw ClassCastException.
     */
    Accessory mAccessory;
    /**
     * Package-visible and not set by the constructor, so it stays null until assigned from within
     * this package.
     */
    Transaction mTransaction;

    public DefaultDisplayUpdateSupport(Accessory mAccessory) {
        this.mAccessory = mAccessory;
    }

    @Override
    public Accessory getAccessory() {
        return mAccessory;
    }

    @Override
    public Transaction getTransaction() {
        return mTransaction;
    }

    @Override
    public TransactionInformation getTransactionInformation() {
        if(needsLightsDisplay()){
            return TransactionInformationConstants.LIGHTS_DISPLAY;
        } else {
            return TransactionInformationConstants.DEFAULT;
        }
    }

    // An accessory without its own lights needs the lights shown on its display.
    boolean needsLightsDisplay() {
        return ((PaymentAccessory) mAccessory).getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.NO_LIGHTS_DISPLAY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultDisplayUpdateSupport)) return false;

        DefaultDisplayUpdateSupport that = (DefaultDisplayUpdateSupport) o;

        if (mAccessory != null ? !mAccessory.equals(that.mAccessory) : that.mAccessory != null) return false;
        if (mTransaction != null ? !mTransaction.equals(that.mTransaction) : that.mTransaction != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mAccessory != null ? mAccessory.hashCode() : 0;
        // Combines the two field hashes with the usual multiplier 31; a null field counts as 0,
        // matching equals, which treats two nulls as equal.
        result = 31 * result + (mTransaction != null ? mTransaction.hashCode() : 0);
        return result;
    }
}
