package io.mpos.transactionprovider;

import io.mpos.accessories.components.barcode.StartScanParameters;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * Entry point for transactions, receipt printing, card reading and barcode scans. Each start
 * method returns a process object right away, and updates arrive through the listener passed in.
 */
public interface TransactionProvider {

    /**
     * Sets the merchant credentials.
     *
     * @param merchantIdentifier your merchant identifier
     * @param merchantSecret     your merchant secret
     */
    @Deprecated
    void setMerchantCredentials(String merchantIdentifier, String merchantSecret);

    /**
     * Sets the merchant credentials for the given ProviderMode.
     *
     * @param mode               the ProviderMode
     * @param merchantIdentifier your merchant identifier
     * @param merchantSecret     your merchant secret
     */
    void setMerchantCredentials(ProviderMode mode, String merchantIdentifier, String merchantSecret);

    /**
     * Synchronizes the configuration of the devices configured for a merchant account.
     *
     * @param processListener a process listener
     */
    void synchronizeConfiguration(SynchronizeConfigurationProcessListener processListener);

    /**
     * Returns the previously set merchant identifier.
     *
     * @return the merchant identifier
     */
    String getMerchantIdentifier();

    /**
     * Sets merchants locale to be used for all transactions started with this TransactionProvider.
     *
     * @param locale the merchants locale which should be used
     */
    void setLocale(Locale locale);

    // Transactions

    /**
     * Starts a transaction process based on the given {@link TransactionParameters}.
     *
     * @param transactionParameters The TransactionParameters to use with this transaction process
     * @param accessoryParameters the accessory parameters
     * @param processListener a process listener
     * @return A TransactionProcess to execute the transaction
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener processListener);

    /**
     * Similar to {@link #startTransaction(TransactionParameters, AccessoryParameters, TransactionProcessWithRegistrationListener)}, but uses the given {@link TransactionProcessParameters}.
     *
     * @param transactionParameters the transaction parameters
     * @param accessoryParameters the accessory parameters
     * @param transactionProcessParameters The TransactionProcessParameters to use with this transaction process
     * @param processListener a process listener
     * @return A TransactionProcess to execute the transaction
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, TransactionProcessWithRegistrationListener processListener);

    /**
     * Starts a transaction process based on the given {@link TransactionParameters} and {@link AccountParameters}.
     *
     * @param transactionParameters the transaction parameters
     * @param accountParameters the account parameters
     * @param processListener a basic process listener
     * @return A TransactionProcess to execute the transaction
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener processListener);

    /**
     * Starts a transaction process for the transaction with the given identifier.
     *
     * @param transactionIdentifier the identifier of the transaction to start this transaction process with
     * @param accessoryParameters the accessory parameters
     * @param basicTransactionProcessListener a process listener
     * @return A TransactionProcess to execute the transaction
     */
    TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessListener basicTransactionProcessListener);

    /**
     * Similar to {@link #startTransaction(String, AccessoryParameters, TransactionProcessListener)}, but uses the given {@link TransactionProcessParameters}.
     *
     * @param transactionIdentifier the identifier of the transaction
     * @param accessoryParameters the accessory parameters
     * @param transactionProcessParameters The TransactionProcessParameters to use with this transaction process
     * @param processListener a process listener
     * @return A TransactionProcess to execute the transaction
     */
    TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, TransactionProcessListener processListener);

    /**
     * Starts a transaction process for the transaction with the given identifier and {@link AccountParameters}.
     *
     * @param transactionIdentifier the identifier of the transaction
     * @param accountParameters the account parameters
     * @param basicTransactionProcessListener a basic process listener
     * @return A TransactionProcess to execute the transaction
     */
    TransactionProcess startTransaction(String transactionIdentifier, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener basicTransactionProcessListener);

    /**
     * Starts the amend process based on the given TransactionParameters.
     *
     * @param transactionParameters Transaction Parameters to use for amend.
     * @param transactionProcessListener The process listener to listen for process updates.
     * @return TransactionProcess to be used to execute the amend process.
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener transactionProcessListener);

    /**
     * Returns the {@link TransactionModule} instance.
     *
     * @return the transaction module
     */
    TransactionModule getTransactionModule();

    /**
     * Returns the {@link AccessoryModule} instance.
     *
     * @return the accessory module
     */
    AccessoryModule getAccessoryModule();

    /**
     * Returns the {@link OfflineModule} instance.
     *
     * @return the offline module instance
     */
    OfflineModule getOfflineModule();

    /**
     * Returns the {@link LocalizationToolbox} instance.
     *
     * @return the localization toolbox instance
     */
    LocalizationToolbox getLocalizationToolbox();

    // Printing

    /**
     * Starts the printing process to print the customer receipt for a transaction.
     *
     * @param transactionIdentifier the identifier of the transaction for which to print the customer receipt
     * @param accessoryParameters   a parameter object to specify which Accessory should be used.
     * @param processListener       the listener for the printer process
     * @return a printing process
     */
    PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener processListener);

    /**
     * Starts the printing process to print the merchant receipt for a transaction.
     *
     * @param transactionIdentifier the identifier of the transaction for which to print the merchant receipt
     * @param accessoryParameters   a parameter object to specify which Accessory should be used.
     * @param processListener       the listener for the printer process
     * @return a printing process
     */
    PrintingProcess printMerchantReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener processListener);

    // Card Reading

    /**
     * Creates and starts a card reading process.
     *
     * @param accessoryParameters   a parameter object to specify which Accessory should be used.
     * @param processListener       the listener for the card reading process
     * @return a card reading process
     */
    CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener processListener);

    // Barcode Scanning

    BarcodeScanProcess startBarcodeScan(AccessoryParameters accessoryParameters, StartScanParameters startScanParameters, BarcodeScanProcessListener listener);
    
}
