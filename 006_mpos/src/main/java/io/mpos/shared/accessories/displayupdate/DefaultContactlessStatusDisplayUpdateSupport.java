/*
 * Lets a caller choose the contactless status to show on accessories that draw the lights on their
 * display; accessories with their own lights still get DEFAULT, as in the parent. Taking a
 * PaymentAccessory keeps the parent's cast in needsLightsDisplay from failing.
 */
package io.mpos.shared.accessories.displayupdate;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.process.information.TransactionInformationConstants;
import io.mpos.transactionprovider.TransactionInformation;

public class DefaultContactlessStatusDisplayUpdateSupport extends DefaultDisplayUpdateSupport {

    private final TransactionInformation transactionInformation;

    public DefaultContactlessStatusDisplayUpdateSupport(PaymentAccessory accessory, TransactionInformation transactionInformation) {
        super(accessory);
        this.transactionInformation = transactionInformation;
    }

    @Override
    public TransactionInformation getTransactionInformation() {
        if(needsLightsDisplay()) {
            return transactionInformation;
        } else {
            return TransactionInformationConstants.DEFAULT;
        }
    }

    @Override
    public String toString() {
        return "DefaultContactlessStatusDisplayUpdateSupport{" +
                "transactionInformation=" + transactionInformation +
                '}';
    }
}
