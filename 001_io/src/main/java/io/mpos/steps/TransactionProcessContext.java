/*
 * Gives a step access to the running transaction. TippingProcessStep reads the session identifier,
 * the transaction parameters and the accessory, and reports progress through
 * setProcessDetailsState.
 */
package io.mpos.steps;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.parameters.TransactionParameters;

public interface TransactionProcessContext {

	void setProcessDetailsState(TransactionProcessDetailsStateDetails state);

	String getSessionIdentifier();

	TransactionParameters getTransactionParameters();

	Accessory getAccessory();
}
