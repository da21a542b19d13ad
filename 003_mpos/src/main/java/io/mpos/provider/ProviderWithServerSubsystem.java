package io.mpos.provider;

import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The ProviderWithServerSubsystem interface extends the Provider interface with
 * methods for transactions which are performed using a server subsystem.
 */
public interface ProviderWithServerSubsystem extends Provider {


    /**
     * Start a transaction.
     * 
     * @param transactionParameters the parameters controlling the transaction.
     */
    public void registerTransaction(TransactionParameters transactionParameters);
    
}
