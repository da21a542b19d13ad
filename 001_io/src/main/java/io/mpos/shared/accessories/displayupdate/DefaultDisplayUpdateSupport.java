/*
 * Gives display-update consumers the accessory, an optional transaction and a
 * TransactionInformation chosen from the accessory's features. It returns LIGHTS_DISPLAY when the
 * payment accessory reports NO_LIGHTS_DISPLAY and DEFAULT otherwise. Equality and hash code are
 * built from the accessory and the transaction together, each compared null-safely.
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
 * <p>Default display update support holding the accessory and the transaction.</p>
 */
public class DefaultDisplayUpdateSupport implements DisplayUpdateSupport {

    Accessory mAccessory;
    /**
     * Not set by the constructor, so it is null until code in this package assigns it;
     * getTransaction, equals and hashCode all allow for null.
     */
    Transaction mTransaction;

    public DefaultDisplayUpdateSupport(Accessory pAccessory) {
        mAccessory = pAccessory;
    }

    /** Implementation of DisplayUpdateSupport.getAccessory. */
    @Override
    public Accessory getAccessory() {
        return mAccessory;
    }

    /** Implementation of DisplayUpdateSupport.getTransaction. */
    @Override
    public Transaction getTransaction() {
        return mTransaction;
    }

    @Override
    public TransactionInformation getTransactionInformation() {
        // Decided again on each call from the accessory's current feature set, so the result is
        // not cached.
        if(needsLightsDisplay()){
            return TransactionInformationConstants.LIGHTS_DISPLAY;
        } else {
            return TransactionInformationConstants.DEFAULT;
        }
    }

    // An accessory without its own lights needs the lights shown on its display.
    boolean needsLightsDisplay() {
        // Casts the stored accessory to PaymentAccessory, so this throws ClassCastException for
        // any other accessory type and NullPointerException when the accessory is null.
        return ((PaymentAccessory) mAccessory).getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.NO_LIGHTS_DISPLAY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultDisplayUpdateSupport)) return false;

        DefaultDisplayUpdateSupport that = (DefaultDisplayUpdateSupport) o;

        if (mAccessory != null ? !mAccessory.equals(that.mAccessory) : that.mAccessory != null)
            return false;
        if (mTransaction != null ? !mTransaction.equals(that.mTransaction) : that.mTransaction != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mAccessory != null ? mAccessory.hashCode() : 0;
        result = 31 * result + (mTransaction != null ? mTransaction.hashCode() : 0);
        return result;
    }
}
