/*
 * Declares the operations a payment provider exposes. These cover accessories (connect, cancel
 * connect, update check, update, provisioning, state refresh, disconnect), transactions (start,
 * continue, abort, refund, capture, tip adjust, account execution), lookups, queries and receipts.
 * Each of these areas has matching add and remove listener methods. Apart from connectToAccessory,
 * every operation that acts returns void, so its outcome cannot come back as a return value; the
 * listener types registered here are the channel the interface offers for that.
 */
package io.mpos.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;

public interface Provider {
    /**
     * Returns an EnumSet, so each supported TransactionAction appears at most once.
     */
    EnumSet<TransactionAction> getSupportedActions();
    
    ProviderMode getProviderMode();

    void setLocale(Locale locale);

    PaymentDetailsFactory getPaymentDetailsFactory();

    TransactionActionResponseFactory getTransactionActionResponseFactory();

    TransactionActionSupportFactory getTransactionActionSupportFactory();
    
    Collection<Accessory> getAccessories();
    
    LocalizationToolbox getLocalizationToolbox();

    /**
     * This is the only accessory operation that returns a value; the Accessory it returns is the
     * type that the update, provision, state, disconnect, cancel and startTransaction methods
     * take.
     */
    Accessory connectToAccessory(AccessoryParameters accessoryParameters);
    
    /**
     * Checking, updating and provisioning are separate calls, and each returns void.
     */
    void checkUpdateRequirementForAccessory(Accessory accessory);
    
    void updateAccessory(Accessory accessory);
    
    void provisionAccessory(Accessory accessory);
    
    void updateAccessoryState(Accessory accessory);

    void disconnectFromAccessory(Accessory accessory);
    
    /**
     * Two lookups, one by session identifier and one by transaction identifier; each has its own
     * listener type further down.
     */
    void lookupTransactionWithSessionIdentifier(String sessionIdentifier);
    
    void lookupTransactionWithTransactionIdentifier(String transactionIdentifier);

    void startTransaction(Transaction aTransaction, Accessory accessory);

    /**
     * Pairs the action being answered with a TransactionActionResponse; the factory returned by
     * getTransactionActionResponseFactory has the matching type.
     */
    void continueTransaction(Transaction aTransaction, TransactionAction requestedTransactionAction, TransactionActionResponse transactionActionResponse);

    void abortTransaction(Transaction aTransaction);

    /**
     * An overload of the abort above that also passes an AbortReason.
     */
    void abortTransaction(Transaction transaction, AbortReason reason);
    
    /**
     * Refund with and without card, capture and tip adjust all take the same TransactionParameters
     * type, so the operation is chosen by which method is called, not by the parameter type.
     */
    void refundTransactionWithoutCard(TransactionParameters refundTransactionParameters);

    void refundTransaction(TransactionParameters refundTransactionParameters);

    void captureTransaction(TransactionParameters captureTransactionParameters);

    void tipAdjustTransaction(TransactionParameters tipAdjustTransactionParameters);

    /**
     * Executes a transaction with an account (a wallet) instead of an accessory.
     */
    void executeTransaction(Transaction transaction, AccountParameters accountParameters);

    /**
     * Takes a transaction identifier and an email string, not a Transaction object.
     */
    void sendCustomerReceiptForTransaction(String transactionIdentifier, String email);
    
    /**
     * Takes a FilterParameters, a reverse flag and two ints named limit and offset; results are
     * not returned here.
     */
    void queryTransactions(FilterParameters filterParameters, boolean reverse, int limit, int offset);
    
    /**
     * Listener methods come in add/remove pairs that take the same type, so a listener is removed
     * by passing the same kind of object that was added.
     */
    void addTransactionListener(TransactionListener transactionListener);
    
    void removeTransactionListener(TransactionListener transactionListener);

    void addTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener);
    
    void removeTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener);
    
    void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener transactionLookupWithSessionIdentifierListener);
    
    void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener transactionLookupWithSessionIdentifierListener);
    
    void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener transactionLookupWithTransactionIdentifierListener);
    
    void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener transactionLookupWithTransactionIdentifierListener);

    void addTransactionRefundListener(RefundTransactionListener refundTransactionListener);

    void removeTransactionRefundListener(RefundTransactionListener refundTransactionListener);
    
    void addCaptureTransactionListener(CaptureTransactionListener captureTransactionListener);
    
    void removeCaptureTransactionListener(CaptureTransactionListener captureTransactionListener);

    void addTipAdjustTransactionListener(TipAdjustTransactionListener tipAdjustTransactionListener);

    void removeTipAdjustTransactionListener(TipAdjustTransactionListener tipAdjustTransactionListener);

    /**
     * Accessory connection state changes also reach the event bus, where AbstractAccessory posts
     * AccessoryConnectionStateChangedEvent.
     */
    void addAccessoryConnectionStateListener(AccessoryConnectionStateListener accessoryConnectionStateListener);

    void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener accessoryConnectionStateListener);
    
    void addAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener);
    
    void removeAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener);
    
    void addAccessoryProvisionListener(AccessoryProvisionListener accessoryProvisionListener);

    void removeAccessoryProvisionListener(AccessoryProvisionListener accessoryProvisionListener);
    
    void addAccessoryComponentListener(AccessoryComponentListener accessoryComponentListener);
    
    void removeAccessoryComponentListener(AccessoryComponentListener accessoryComponentListener);
    
    void addProviderComponentListener(ProviderComponentListener providerComponentListener);
    
    void removeProviderComponentListener(ProviderComponentListener providerComponentListener);

    /**
     * Takes an Accessory, so the caller needs the object that connectToAccessory returned or one
     * taken from getAccessories.
     */
    void cancelConnectToAccessory(Accessory accessory);

    void addSendCustomerReceiptListener(SendCustomerReceiptListener sendCustomerReceiptListener);

    void removeSendCustomerReceiptListener(SendCustomerReceiptListener sendCustomerReceiptListener);
    
    void addQueryTransactionsListener(QueryTransactionsListener queryTransactionsListener);
    
    void removeQueryTransactionsListener(QueryTransactionsListener queryTransactionsListener);
    
    /**
     * The options stored here are read back through getProviderOptions.
     */
    void setProviderOptions(ProviderOptions providerOptions);
    
    ProviderOptions getProviderOptions();
}
