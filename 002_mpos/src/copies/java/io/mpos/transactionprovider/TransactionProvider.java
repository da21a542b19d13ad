package io.mpos.transactionprovider;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * The top-level interface of the transaction provider.
 *
 */
public interface TransactionProvider {

    /**
     * Sets credentials to be used for accessing the payment processor.
     *
     * @param merchantIdentifier an identifier provided by the processor
     * @param authToken an authentication token provided by the processor
     */
    void setMerchantCredentials(String merchantIdentifier, String authToken);

    /**
     * Returns the merchant identifier that was set for the provider.
     *
     * @return the merchant identifier
     */
    String getMerchantIdentifier();

    /**
     * Sets the current locale.
     *
     * @param country the locale to use
     */
    void setLocale(Locale country);


    /**
     * Starts payment processing for the provided parameters. The process will be performed using the default parameters
     * and therefore not require any further user input.
     *
     * @param subject the string used as the subject for the transaction
     * @param accessoryParameters the accessory type and connection parameters
     * @param listener the process listener to be notified of all progress or outcome of the transaction
     *
     * @return the transaction process
     */
    TransactionProcess startTransaction(String subject, AccessoryParameters accessoryParameters, TransactionProcessListener listener);


    /**
     * Starts payment processing for the provided parameters. In case of user action being needed during the process,
     * e.g. during a signature process, the process will be configured using the parameters provided in the
     * <tt>transactionProcessParameters</tt> accordingly.
     *
     * @param subject the string used as the subject for the transaction
     * @param accessoryParameters the accessory type and connection parameters
     * @param transactionProcessParameters further parameters describing the process to be followed
     * @param listener the process listener to be notified of all progress or outcome of the transaction
     *
     * @return the transaction process
     */
    TransactionProcess startTransaction(String subject, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, TransactionProcessListener listener);


    /**
     * Starts payment processing for the provided parameters. The process will be performed using the default parameters
     * and therefore not require any further user input.
     *
     * @param transactionParameters the transaction type and value
     * @param accessoryParameters the accessory type and connection parameters
     * @param listener the process listener to be notified of all progress or outcome of the transaction
     *
     * @return the transaction process
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener listener);


    /**
     * Starts payment processing for the provided parameters. In case of user action being needed during the process,
     * e.g. during a signature process, the process will be configured using the parameters provided in the
     * <tt>transactionProcessParameters</tt> accordingly.
     *
     * @param transactionParameters the transaction type and value
     * @param accessoryParameters the accessory type and connection parameters
     * @param transactionProcessParameters further parameters describing the process to be followed
     * @param listener the process listener to be notified of all progress or outcome of the transaction
     *
     * @return the transaction process
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, TransactionProcessWithRegistrationListener listener);



    /**
     * Using the parameters provided within the <tt>transactionParameters</tt> a transaction will be
     * amended or refunded.
     *
     * @param transactionParameters an instance of {@link TransactionParameters} with further parameters regarding the desired
     *                           transaction
     * @param basicTransactionProcessListener the process listener to be notified of all progress or outcome of the transaction
     * @return the transaction process
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener basicTransactionProcessListener);


    /**
     * Returns the <tt>TransactionModule</tt> instance performing any exchanges with the server.
     */
    TransactionModule getTransactionModule();

    /**
     * Returns the <tt>AccessoryModule</tt> instance for controlling any operations related with payment accessories.
     */
    AccessoryModule getAccessoryModule();

    /**
     * Returns the <tt>LocalizationToolbox</tt> instance that contains helper methods regarding localization of terms and messages.
     */
    LocalizationToolbox getLocalizationToolbox();

    /**
     * Starts a printing process with the provided parameters. The provided accessory will be used to print the receipt for the transaction
     * identified by the transaction identifier.
     *
     * @param transactionIdentifier the identifier of the transaction the receipt is printed for
     * @param accessoryParameters the accessory type and connection parameters
     * @param listener the process listener to be notified of all progress and its outcome
     * @return the printing process
     */
    PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener listener);


    /**
     * Starts a  card readout process with the provided parameters.
     *
     * @param accessoryParameters the accessory type and connection parameters
     * @param listener the process listener to be notified of all progress and its outcome
     * @return the card process
     */
    CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener listener);




}
