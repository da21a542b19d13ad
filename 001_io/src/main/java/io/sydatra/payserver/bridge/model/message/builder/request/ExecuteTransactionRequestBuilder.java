/*
 * Collects the parameters of an execute-transaction request, then build() turns them into a
 * MasterMessage. Each constructor fills a different subset of fields, and the others stay null,
 * except transactionMode, which starts as ONLINE. The getters expose the collected values, and
 * getDevice also serves DeviceRequestBuilderInteraction, which ResourcePathUtil uses to derive the
 * path.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.message.MasterMessage;

public class ExecuteTransactionRequestBuilder implements DeviceRequestBuilderInteraction {
    private String device;
    private String tag;
    private String referencedTag;
    private String sessionIdentifier;
    /**
     * Only the five-argument constructor replaces this default, and it stores whatever it is
     * given, null included.
     */
    private TransactionMode transactionMode = TransactionMode.ONLINE;
    private TransactionParameters transactionParameters;
    private TransactionProcessParameters processParameters;
    private AccountParameters accountParameters;

    /**
     * Leaves referencedTag, sessionIdentifier and accountParameters null, and keeps the ONLINE
     * mode.
     */
    public ExecuteTransactionRequestBuilder(String device, String tag, TransactionParameters transactionParameters) {
        this.device = device;
        this.tag = tag;
        this.transactionParameters = transactionParameters;
    }

    public ExecuteTransactionRequestBuilder(String device, String tag,String referencedTag, TransactionParameters transactionParameters, TransactionMode transactionMode) {
        this.device = device;
        this.tag = tag;
        this.referencedTag = referencedTag;
        this.transactionParameters = transactionParameters;
        this.transactionMode = transactionMode;
    }

    /**
     * Carries no transaction parameters, so getTransactionParameters() returns null for a request
     * built this way.
     */
    public ExecuteTransactionRequestBuilder(String device, String tag, String sessionIdentifier) {
        this.device = device;
        this.tag = tag;
        this.sessionIdentifier = sessionIdentifier;
    }

    /**
     * Optional, and it can be chained after any constructor before build(); it is the only setter
     * after construction.
     */
    public ExecuteTransactionRequestBuilder processParameters(TransactionProcessParameters processParameters) {
        this.processParameters = processParameters;
        return this;
    }

    /**
     * Takes no device, so getDevice() returns null and ResourcePathUtil yields "". Both
     * DeviceRequestBuilder and RootRequestBuilder reach this constructor.
     */
    public ExecuteTransactionRequestBuilder(String tag, String referencedTag, TransactionParameters transactionParameters, AccountParameters accountParameters) {
        this.tag = tag;
        this.referencedTag = referencedTag;
        this.transactionParameters = transactionParameters;
        this.accountParameters = accountParameters;
    }

    /**
     * Each call creates a new MasterMessage from this builder.
     */
    public MasterMessage build() {
        return new MasterMessage(this);
    }

    @Override
    public String getDevice() {
        return device;
    }

    public String getTag() {
        return tag;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public TransactionParameters getTransactionParameters() {
        return transactionParameters;
    }

    public TransactionProcessParameters getProcessParameters() {
        return processParameters;
    }

    public AccountParameters getAccountParameters() {
        return accountParameters;
    }

    public String getReferencedTag() {
        return referencedTag;
    }
}
