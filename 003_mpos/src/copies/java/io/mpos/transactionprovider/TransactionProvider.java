/*
 * Declares the entry points for starting, amending, looking up and printing payment transactions.
 * One set of startTransaction overloads takes an existing identifier with a
 * TransactionProcessListener, and the other takes TransactionParameters with a
 * TransactionProcessWithRegistrationListener. Each returns a TransactionProcess handle, and each
 * can optionally take TransactionProcessParameters. The deprecated overloads take AccessoryFamily
 * or TransactionTemplate where the current ones take AccessoryParameters or TransactionParameters.
 * getTransactionModule returns a TransactionModule, the type that DefaultTransactionModule
 * implements for lookup, queries and receipt sending.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;

public interface TransactionProvider {

    @Deprecated
    TransactionProcess startTransaction(String identifier, AccessoryFamily accessoryFamily, TransactionProcessListener transactionProcessListener);

    TransactionProcess startTransaction(String identifier, AccessoryParameters accessoryParameters, TransactionProcessListener transactionProcessListener);

    TransactionProcess startTransaction(String identifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener transactionProcessListener);

    @Deprecated
    TransactionProcess startTransaction(TransactionTemplate transactionTemplate, AccessoryFamily accessoryFamily, TransactionProcessWithRegistrationListener transactionProcessWithRegistrationListener);

    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener transactionProcessWithRegistrationListener);
    
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener transactionProcessWithRegistrationListener);
    
    /**
     * Takes only a BasicTransactionProcessListener, so an amendment gets none of the signature,
     * verification or application-selection callbacks that TransactionProcessListener adds.
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener transactionProcessListener);

    @Deprecated
    void lookupTransaction(String transactionIdentifier, LookupTransactionListener lookupTransactionListener);

    @Deprecated
    TransactionTemplate createChargeTransactionTemplate(BigDecimal amount, Currency currency, String subject, String customIdentifier);

    @Deprecated
    TransactionTemplate createRefundTransactionTemplate(String transactionIdentifier, String subject, String customIdentifier);

    @Deprecated
    void fetchCustomerReceiptForTransaction(String transactionIdentifier, FetchReceiptListener listener);

    @Deprecated
    void fetchMerchantReceiptForTransaction(String transactionIdentifier, FetchReceiptListener listener);

    @Deprecated
    void sendCustomerReceiptForTransaction(String transactionIdentifier, String destination, SendReceiptListener listener);

    @Deprecated
    PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryFamily accessoryFamily, PrintingProcessListener listener);

    /**
     * The non-deprecated printing overload selects the accessory through AccessoryParameters and
     * returns a PrintingProcess that reports to the given listener.
     */
    PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener listener);

    TransactionModule getTransactionModule();
}
