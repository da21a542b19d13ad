/*
 * Mutable holder for the transaction, accessory and transaction type shared across a process, with
 * no synchronization or validation.
 */
package io.mpos.steps.accessoryupdate;

import io.mpos.accessories.Accessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionType;

public class ProcessState {

    private DefaultTransaction transaction;
    private Accessory accessory;
    private TransactionType transactionType;

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public DefaultTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(DefaultTransaction transaction) {
        this.transaction = transaction;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    public void setAccessory(Accessory accessory) {
        this.accessory = accessory;
    }

    /**
     * Resets the transaction and accessory but keeps the transaction type, so a cleared state
     * still reports the last type set.
     */
    public void clear(){
        accessory = null;
        transaction = null;
    }

}
