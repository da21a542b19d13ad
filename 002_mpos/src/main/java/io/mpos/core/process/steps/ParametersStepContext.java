/*
 * Gives a parameters step the session identifier, the transaction parameters and the accessory it
 * works on, plus a way to report its state details.
 */
package io.mpos.core.process.steps;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.parameters.TransactionParameters;

public interface ParametersStepContext {

    void setStateDetails(TransactionProcessDetailsStateDetails stateDetails);
    String getSessionIdentifier();

    TransactionParameters getParameters();

    Accessory getAccessory();
}
