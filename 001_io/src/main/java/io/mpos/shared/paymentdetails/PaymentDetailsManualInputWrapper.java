package io.mpos.shared.paymentdetails;

import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.shared.transactions.DefaultAvsDetails;

/**
 * Reads and writes the data of a keyed-in card (MOTO and gift card payments) kept in the data map
 * of {@link DefaultPaymentDetails}: the encrypted card data, the address for AVS and the security
 * code.
 */
public class PaymentDetailsManualInputWrapper {

    private static final String KEY_CARD_DATA = "card_data_payment_details_wrapper";
    private static final String KEY_AVS_DATA = "avs_data_details_wrapper_scheme";
    private static final String KEY_SECURITY_CODE = "security_code_payment_details_wrapper";

    private final DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsManualInputWrapper(DefaultPaymentDetails wrappedDetails) {
        this.wrappedDetails = wrappedDetails;
    }

    public void setCardData(DefaultCardData cardData) {
        wrappedDetails.getData().put(KEY_CARD_DATA, cardData);
    }

    /**
     * Valid when the accessory delivered the encrypted card data together with its key serial
     * number and the masked card number.
     */
    public boolean isCardDataValid() {
        DefaultCardData cardData = (DefaultCardData) wrappedDetails.getData().get(KEY_CARD_DATA);
        return cardData != null
                && isPresent(cardData.getSred())
                && isPresent(cardData.getKsn())
                && isPresent(cardData.getMaskedPan());
    }

    public DefaultAvsDetails getAvsDetails() {
        return (DefaultAvsDetails) wrappedDetails.getData().get(KEY_AVS_DATA);
    }

    public void setAvsDetails(DefaultAvsDetails avsDetails) {
        wrappedDetails.getData().put(KEY_AVS_DATA, avsDetails);
    }

    public void setSecurityCode(String securityCode) {
        wrappedDetails.getData().put(KEY_SECURITY_CODE, securityCode);
    }

    private static boolean isPresent(String value) {
        return value != null && !value.isEmpty();
    }
}
