/*
 * Exposes the accessory, transaction and transaction information that a display update needs.
 */
package io.mpos.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.TransactionInformation;
import io.mpos.transactions.Transaction;

public interface DisplayUpdateSupport {

    public Accessory getAccessory();

    public Transaction getTransaction();

    public TransactionInformation getTransactionInformation();
}
