/*
 * Keeps card data and AVS details in the data map of a wrapped DefaultPaymentDetails under public
 * keys, so other code can read the same entries directly.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.shared.transactions.DefaultAvsDetails;

public class PaymentDetailsMotoWrapper {

    public final static String KEY_CARD_DATA = "card_data_payment_details_wrapper";
    public final static String KEY_AVS_DATA = "avs_data_details_wrapper_scheme";

    private final DefaultPaymentDetails wrappedDetails;

    /**
     * wrappedDetails is not checked for null here; each accessor reads its data map.
     */
    public PaymentDetailsMotoWrapper(DefaultPaymentDetails wrappedDetails) {
        this.wrappedDetails = wrappedDetails;
    }

    public DefaultCardData getCardData() {
        return (DefaultCardData)wrappedDetails.getData().get(KEY_CARD_DATA);
    }

    public void setCardData(DefaultCardData cardData) {
        wrappedDetails.getData().put(KEY_CARD_DATA, cardData);
    }

    public DefaultAvsDetails getAvsDetails() { return (DefaultAvsDetails)wrappedDetails.getData().get(KEY_AVS_DATA); }

    public void setAvsDetails(DefaultAvsDetails avsDetails) {
        wrappedDetails.getData().put(KEY_AVS_DATA, avsDetails);
    }

    /**
     * Taken from the stored card data; null when no card data is set.
     */
    public String getMaskedAccountNumber() {
        DefaultCardData cardData = getCardData();
        if (cardData != null) {
            return cardData.getMaskedPan();
        }
        return null;
    }

    /**
     * Card data and AVS details are each replaced only by a non-null value from the other wrapper;
     * a null argument does nothing.
     */
    public void mergeWithPaymentsMotoWrapper(PaymentDetailsMotoWrapper otherWrapper) {
        if (otherWrapper == null) {
            return;
        }

        if (otherWrapper.getCardData() != null) {
            setCardData(otherWrapper.getCardData());
        }

        if (otherWrapper.getAvsDetails() != null) {
            setAvsDetails(otherWrapper.getAvsDetails());
        }
    }
}
