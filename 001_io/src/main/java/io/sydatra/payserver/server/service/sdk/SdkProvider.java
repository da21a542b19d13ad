package io.sydatra.payserver.server.service.sdk;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.server.service.operation.SdkCurrentExecuteProcess;
import io.sydatra.payserver.server.service.sdk.listener.ExecuteTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.GeneralProcessTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.GetTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.QueryTransactionsListener;

/**
 * Interface for Sydatra SDK provider
 *
 * Wrapper for sydatra SDK
 *
 */
public interface SdkProvider {

    /**
     * Initializes provider with a merchant credentials to use for payment transaction
     * @param providerMode - mode of the provider
     * @param merchantCredentials - contains merchant identifier and merchant secret - authentication credentials
     */
    void initWithCredentials(ProviderMode providerMode, MerchantCredentials merchantCredentials) throws MposRuntimeException;

    /**
     * Indicates whether a transaction provider is initialized
     * @return true if initialized else false
     */
    boolean isInitialized();

    /**
     * Looks up a transaction in the given transaction mode
     * @param transactionIdentifier
     * @param transactionMode
     * @param listener
     */
    void getTransaction(String transactionIdentifier,
                        TransactionMode transactionMode,
                        GetTransactionListener listener);

    /**
     * Queries transactions in the given mode and reports the list or an error to the listener.
     * includeReceipts, offset and limit work together: online paging applies only when all three
     * are set.
     */
    void queryTransactions(FilterParameters filterParameters,
                           Boolean includeReceipts,
                           Integer offset,
                           Integer limit,
                           TransactionMode transactionMode,
                           QueryTransactionsListener listener);

    /**
     * Starts transaction using sessionIdentifier
     * @param sessionIdentifier
     * @param accessoryParameters
     * @param transactionProcessParameters
     * @param executeTransactionListener
     * @throws MposRuntimeException
     */
    SdkCurrentExecuteProcess executeTransaction(String sessionIdentifier,
                                                AccessoryParameters accessoryParameters,
                                                TransactionProcessParameters transactionProcessParameters,
                                                ExecuteTransactionListener executeTransactionListener) throws MposRuntimeException;

    /**
     * Starts a transaction from account parameters, with no accessory. Implementations return a
     * handle to the running process.
     */
    SdkCurrentExecuteProcess executeTransaction(TransactionParameters transactionParameters,
                                                AccountParameters accountParameters,
                                                GeneralProcessTransactionListener generalProcessTransactionListener);

    /**
     * Starts a transaction on an accessory in online or offline mode. Implementations return a
     * handle to the running process.
     */
    SdkCurrentExecuteProcess executeTransaction(TransactionMode transactionMode,
                                                TransactionParameters transactionParameters,
                                                AccessoryParameters accessoryParameters,
                                                TransactionProcessParameters transactionProcessParameters,
                                                ExecuteTransactionListener executeTransactionListener) throws MposRuntimeException;

    /**
     * Amends an earlier transaction in the given mode; the outcome is reported to the listener.
     */
    void amendTransaction(TransactionMode transactionMode,
                          TransactionParameters transactionParameters,
                          GeneralProcessTransactionListener generalProcessTransactionListener) throws MposRuntimeException;

    /** Returns provider for SDK accessory module
     *
     * @return provider for SDK accessory module
     */
    SdkAccessoryModuleProvider getSdkAccessoryModuleProvider();

    /**
     * Requires an initialized provider.
     */
    void hardReset();

    /**
     * Refreshes the provider configuration; progress and result go to the listener.
     */
    void synchronizeConfiguration(SynchronizeConfigurationProcessListener configurationProcessListener);

    /**
     * Submits the transactions stored in offline mode as one batch; the result goes to the
     * listener.
     */
    void submitTransactionsBatch(SubmitTransactionsBatchProcessListener submitTransactionsBatchProcessListener);
}
