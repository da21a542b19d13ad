package io.mpos.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.AccessoryOptionsFactory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.FetchReceiptForTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRefundListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.ReceiptType;

import java.util.Collection;
import java.util.EnumSet;

/**
 * The base interface for all providers, used to execute transactions
 * and to interact with accessories.
 */
public interface Provider {


    /**
     * Retrieves a list of supported {@link TransactionAction}s.
     * 
     * @return the list of supported transaction actions
     */
    public EnumSet<TransactionAction> getSupportedActions();
	
	/**
	 * Provides the provider mode in which the provider has been created.
	 * 
	 * @return the provider mode
	 */
	public ProviderMode getProviderMode();

	/**
     * Shuts down the provider.
	 */
    @Deprecated
	public void shutdown();

	/**
	 * Returns a PaymentDetailsFactory for further use - see also {@link PaymentDetailsFactory}
	 * 
	 * @return the correct PaymentDetailsFactory.
	 */
	public PaymentDetailsFactory getPaymentDetailsFactory();

	
	/**
	 * Returns a AccessoryOptionsFactory - used to create AccessoryOptions to connect to peripherials.
	 * 
	 * @return the accessory options factory.
	 */
    @Deprecated
	public AccessoryOptionsFactory getAccessoryOptionsFactory();
	
	/**
	 * Gets the transaction action response factory.
     * 
     * @return the transaction action response factory
	 */
	public TransactionActionResponseFactory getTransactionActionResponseFactory();
	
	/**
	 * Gets the transaction action support factory.
     * 
     * @return the transaction action support factory
	 */
	public TransactionActionSupportFactory getTransactionActionSupportFactory();
	

	/**
	 * Retrieves all accessories known to the provider.
	 * 
	 * @return a list of known accessories
	 */
	public Collection<Accessory> getAccessories();
	
	/**
	 * Creates an accessory abstract based on given accessory options and attempts a connection to the physical accessory.
	 *
	 * @param options
	 *            the options to configure accessory abstract.
	 * @return the accessory.
	 */
    public Accessory connectToAccessory(AccessoryOptions options);

    /**
     * Creates an accessory abstract based on given accessory parameters and attempts a connection to the physical accessory.
     *
     * @param parameters
     *            the parameters to configure accessory abstract.
     * @return the accessory.
     */
    public Accessory connectToAccessory(AccessoryParameters parameters);
	
	
	/**
	 * Checks whether an update is required for the accessory.
	 *
	 * @param accessory
	 *            The accessory to send the request to.
	 */
	public void checkUpdateRequirementForAccessory(Accessory accessory);

	/**
	 * Updates the accessory.
	 *
	 * @param accessory
	 *            The accessory to update.
	 */
	public void updateAccessory(Accessory accessory);

	/**
	 * Updates the accessory state.
	 *
	 * @param accessory
	 *            The accessory to update.
	 */
	public void updateAccessoryState(Accessory accessory);

	/**
	 * Disconnects from the accessory.
	 *
	 * @param accessory
	 *            The accessory to disconnect from.
	 */
	public void disconnectFromAccessory(Accessory accessory);
	
	/**
	 * Starts a lookup procedure for a given session identifier.
	 * 
	 * @param sessionIdentifier
	 *            The session identifier.
	 */
	public void lookupTransactionWithSessionIdentifier(String sessionIdentifier);

	/**
	 * Starts a lookup procedure for a given transaction ID.
	 * 
	 * @param transactionIdentifier
	 *            the transaction identifier.
	 */
	public void lookupTransactionWithTransactionIdentifier(String transactionIdentifier);

	
	/**
	 * Start a transaction using an accessory.
	 *
	 * @param transaction
	 *            The transaction details.
	 * @param accessory
	 *            The accessory to use for processing.
	 */
	public void startTransaction(Transaction transaction, Accessory accessory);
	
    /**
     * Continues an existing transaction using the payment accessory.
     *
     * @param transaction The transaction.
     * @param action The transaction action to perform.
     * @param transactionActionResponse the transaction action response.
     */
    public void continueTransaction(Transaction transaction, TransactionAction action, TransactionActionResponse transactionActionResponse);
	    
    /**
     * Aborts an ongoing transaction.
     *
     * @param transaction
     *            the transaction.
     */
    public void abortTransaction(Transaction transaction);
	
	/**
	 * Start a transaction refund processing on a backend. Aims to refund a
     * transaction without payment accessory.
     *
	 * @param originalTransaction
	 *            The refund template, based on the original transaction.
     *            
     * @deprecated use {@link #refundTransactionWithoutCard(TransactionParameters)} instead.
	 */
    @Deprecated
    public void refundTransactionWithoutCard(TransactionTemplate originalTransaction);
	
	/**
	 * Start a transaction refund processing on a backend. Aims to refund a
     * transaction without payment accessory.
     *
     * Receives the refund parameters.
     * 
     * @param transactionParameters the transaction parameters
     *            
	 * @see TransactionRegisterListener
	 */
    public void refundTransactionWithoutCard(TransactionParameters transactionParameters);
    
    
    /**
     * Start a transaction refund processing on a backend. Aims to refund a
     * transaction with payment accessory.
     *
     * Receives the refund parameters.
     * 
     * @param transactionParameters the transaction parameters
     *            
     * @see TransactionRegisterListener
     */
    public void refundTransaction(TransactionParameters transactionParameters);
    
    /**
     * Start a transaction capture processing on a backend.
     *
     * Receives the capture parameters.
     * 
     * @param transactionParameters the transaction parameters
     *            
     * @see CaptureTransactionListener
     */
    public void captureTransaction(TransactionParameters transactionParameters);
	
	/**
	 * Send a customer receipt for a transaction processing on a backend.
	 * 
	 * @param transactionIdentifier
	 *            the transaction identifier.
	 * @param receiptText
	 *            the receiptText.
	 */
	public void sendCustomerReceiptForTransaction(String transactionIdentifier, String receiptText);
	
	/**
	 * Start a transaction filter query on a backend.
	 * 
	 * @param transactionFilter
	 *            the transaction filter.
	 * @param descending
	 *            should the result be ordered descending?
	 * @param offset
	 *            offset for query pagination
	 * @param limit
	 *            limit for query pagination
	 */
	public void queryTransactions(FilterParameters transactionFilter, boolean descending, int offset, int limit);
	
    /**
     * Receives transaction events.
     *
     * @param transactionListener the listener
     */
    public void addTransactionListener(TransactionListener transactionListener);

    /**
     * Removes the transaction listener.
     *
     * @param transactionListener the listener
     */
    public void removeTransactionListener(TransactionListener transactionListener);

	/**
	 * Receives results from started transactions.
	 * 
	 * @param transactionRegisterListener
	 *            the listener
     * 
     * @see TransactionListener
	 */
	public void addTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener);
	
    /**
     * Removes the listener for the receipt of results from started transactions.
     *
     * @param transactionRegisterListener the listener
     * 
     * @see TransactionListener
     */
    public void removeTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener);
    
	
	/**
	 * Receives results from received transaction lookups with session identifiers.
	 * 
	 * @param transactionLookupListener
	 *            the listener
	 */
	public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener transactionLookupListener);
	
    /**
     * Removes the listener for the receipt of results from received transaction lookups with session identifiers.
     *
     * @param transactionLookupListener the listener
     */
    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener transactionLookupListener);

	
	/**
	 * Receives results from received transaction lookups with 
	 * transaction identifiers.
     *
	 * @param transactionLookupListener
	 *            the listener
	 */
	public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener transactionLookupListener);

    /**
     * Removes the listener for the receipt of results from received transaction lookups with 
     * transaction identifiers.
     *
     * @param transactionLookupListener the listener
     */
    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener transactionLookupListener);
	
	/**
	 * Receives results from refunded transactions.
	 * 
	 * @param transactionRefundListener
	 *            the listener
     * 
     * @see TransactionRefundListener
     * @see RefundTransactionListener
	 */
    @Deprecated
    public void addTransactionRefundListener(TransactionRefundListener transactionRefundListener);
	
	/**
	 * Receives results from refunded transactions.
	 * 
	 * @param refundTransactionListener
	 *            the listener
	 *            
     * @see TransactionRefundListener
	 */
    public void addTransactionRefundListener(RefundTransactionListener refundTransactionListener);
	
    /**
     * Removes the listener for results from refunded transactions.
     *
     * @param transactionRefundListener the listener
     * 
     * @see RefundTransactionListener
     */
    @Deprecated
    public void removeTransactionRefundListener(TransactionRefundListener transactionRefundListener);

    /**
     * Removes the listener for results from refunded transactions.
     *
     * @param refundTransactionListener the listener
     * 
     * @see RefundTransactionListener
     */
    public void removeTransactionRefundListener(RefundTransactionListener refundTransactionListener);
    
    public void addCaptureTransactionListener(CaptureTransactionListener captureTransactionListener);
    
    /**
     * Counterpart of addCaptureTransactionListener; pass the same instance that was added. Pair
     * every add with a remove when the caller goes away, so that a discarded object is not left
     * registered.
     */
    public void removeCaptureTransactionListener(CaptureTransactionListener captureTransactionListener);
    
	/**
	 * Receives reader connected/disconnected events.
	 * 
	 * @param accessoryConnectionStateListener
	 *            the listener
	 */
	public void addAccessoryConnectionStateListener(final AccessoryConnectionStateListener accessoryConnectionStateListener);

    /**
     * Removes the listener for reader connected/disconnected events.
     *
     * @param accessoryConnectionStateListener
     *            the listener
     */
    public void removeAccessoryConnectionStateListener(final AccessoryConnectionStateListener accessoryConnectionStateListener);

	
	/**
	 * Receives firmware update events.
	 * 
	 * @param accessoryUpdateListener
	 *            the listener
	 */
	public void addAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener);

    /**
     * Removes the listener for receiving of firmware update events.
     *
     * @param accessoryUpdateListener the listener
     */
    public void removeAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener);

	/**
	 * Receives reader state events.
	 * 
	 * @param accessoryComponentListener
	 *            the listener
	 */
    public void addAccessoryComponentListener(AccessoryComponentListener accessoryComponentListener);
    
    /**
     * Removes the listener for reader state events.
     *
     * @param accessoryComponentListener the listener
     */
    public void removeAccessoryComponentListener(AccessoryComponentListener accessoryComponentListener);
	
    /**
     * Provider-level counterpart of addAccessoryComponentListener, which reports reader state
     * events. The two listener types are separate, so a caller that wants both kinds of event has
     * to register with each.
     */
    public void addProviderComponentListener(ProviderComponentListener providerComponentListener);
    /**
     * Undoes addProviderComponentListener; pass the instance that was added. Accessory component
     * listeners have their own remove method and are not affected here.
     */
    public void removeProviderComponentListener(ProviderComponentListener providerComponentListener);

    /**
     * Cancels a previously initiated connection process.
     *
     * @param accessory
     *            The accessory to disconnect from.
     */
    public void cancelConnectToAccessory(Accessory accessory);
    
    /**
     * Listener counterpart for sendCustomerReceiptForTransaction. That call returns void like the
     * other backend operations here, so its outcome can only be observed through a listener. Add
     * the listener before sending the receipt so that an early result is not missed.
     */
    public void addSendCustomerReceiptListener(SendCustomerReceiptListener sendCustomerReceiptListener);
    
    /**
     * Counterpart of addSendCustomerReceiptListener; pass the instance that was added.
     */
    public void removeSendCustomerReceiptListener(SendCustomerReceiptListener sendCustomerReceiptListener);

    @Deprecated
    public void addFetchReceiptForTransactionListener(FetchReceiptForTransactionListener fetchReceiptListener);
    
    /**
     * Keep this as long as addFetchReceiptForTransactionListener exists, so callers of the
     * deprecated add can still undo their registration.
     */
    @Deprecated
    public void removeFetchReceiptForTransactionListener(FetchReceiptForTransactionListener fetchReceiptListener);
    
    /**
     * Fetch a transaction receipt for a transaction processing on a backend.
     *
     * @param receiptType
     *            the receiptType.
     * @param transactionIdentifier
     *            the transaction identifier.
     *            
     * @see FetchReceiptForTransactionListener
     */
    @Deprecated
    public void fetchReceiptForTransaction(ReceiptType receiptType, String transactionIdentifier);    

    /**
     * Receives the results of queryTransactions. That call takes an offset and a limit for
     * pagination plus a descending flag, so one listener may see several pages. A caller paging
     * through results should track which offset each result belongs to.
     */
    public void addQueryTransactionsListener(QueryTransactionsListener queryTransactionsListener);
    
    /**
     * Counterpart of addQueryTransactionsListener; pass the instance that was added. Keep it
     * registered until every queryTransactions call whose result is still wanted has been
     * answered.
     */
    public void removeQueryTransactionsListener(QueryTransactionsListener queryTransactionsListener);
}
