package io.mpos.provider;

import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.TransactionTemplateFactory;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The ProviderWithServerSubsystem interface extends the Provider interface with
 * methods for transactions which are performed using a server subsystem.
 */
public interface ProviderWithServerSubsystem extends Provider {

    
	/**
	 * Retrieves a TransactionTemplateFactory.
	 * 
	 * The factory provides the main entry point to create {@link TransactionTemplate} instances.
	 * 
	 * @return the transaction template factory
     * 
     * @deprecated Use {@link #registerTransaction(TransactionParameters)} instead.
	 */
    @Deprecated
	public TransactionTemplateFactory getTransactionTemplateFactory();
    
	/**
	 * Start a transaction.
	 *
	 * @param transactionTemplate
	 *            The transaction template.
     * 
     * @deprecated Use {@link #registerTransaction} instead.
	 */
    @Deprecated
	public void registerTransactionWithTemplate(TransactionTemplate transactionTemplate);

    /**
     * Start a transaction.
     * 
     * @param transactionParameters the parameters controlling the transaction.
     */
    public void registerTransaction(TransactionParameters transactionParameters);
    
}
