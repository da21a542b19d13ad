/*
 * Extends the default display update support with the PIN information for PIN-entry display
 * updates. The accessory passed in is still stored in the parent, so getTransactionInformation
 * works from it. Even so, getAccessory and getTransaction are overridden here to return null.
 * Equality, hash code and toString rely on the PIN information alone; the parent's accessory and
 * transaction fields play no part.
 */
package io.mpos.shared.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.transactions.Transaction;

/**
 * <p>Display update support that carries the PIN information.</p>
 */
public class DefaultPINDisplayUpdateSupport extends DefaultDisplayUpdateSupport implements PINDisplayUpdateSupport {
    PinInformation mPinInformation;

    public DefaultPINDisplayUpdateSupport(Accessory pAccessory, PinInformation pPinInformation) {
        super(pAccessory);
        mPinInformation = pPinInformation;
    }

    /** Implementation of DisplayUpdateSupport.getAccessory. */
    @Override
    public Accessory getAccessory() {
        return null;
    }

    /** Implementation of DisplayUpdateSupport.getTransaction. */
    @Override
    public Transaction getTransaction() {
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DefaultPINDisplayUpdateSupport{");
        sb.append("mPinInformation=").append(mPinInformation);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultPINDisplayUpdateSupport)) return false;

        DefaultPINDisplayUpdateSupport that = (DefaultPINDisplayUpdateSupport) o;

        // Two instances with different accessories are equal here when their PIN information
        // matches, and two null PIN informations count as equal.
        if (mPinInformation != null ? !mPinInformation.equals(that.mPinInformation) : that.mPinInformation != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mPinInformation != null ? mPinInformation.hashCode() : 0;
    }

    /** implementation of PINDisplayUpdateSupport.getPinInformation */
    @Override
    public PinInformation getPinInformation() {
        return this.mPinInformation;
    }

}
