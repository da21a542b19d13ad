/*
 * Records the arguments that MockSdkProvider last received, grouped by the provider call that
 * wrote them, so a test can check what the code under test passed to the SDK. Every setter
 * overwrites the previous value, so only the most recent call of each kind is visible. A fresh
 * instance, like the one hardReset installs, starts with every field null.
 */
package io.sydatra.payserver.server.service.sdk;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.message.request.submitsignature.SignatureType;

/**
 * Objects and arrays pass through setters and getters without copying, so later changes the caller
 * makes to a passed object show up here.
 */
public class MockSdkProviderValueHolder {
    // Values from initWithCredentials
    private ProviderMode loginProviderMode;
    /**
     * Written only after initWithCredentials has checked that it is neither null nor empty; the
     * secret below follows the same rule.
     */
    private String loginMerchantIdentifier;
    private String loginMerchantSecret;

    // Values from getTransaction
    private String getTransactionIdentifier;

    // Values from queryTransactions
    private FilterParameters queryFilterParameters;
    /**
     * May be null, since queryTransactions records its arguments without checking them.
     */
    private Boolean queryIncludeReceipts;
    /**
     * Offset and limit of the last query. Both can be null because the provider passes its Integer
     * arguments through unchanged.
     */
    private Integer queryOffset, queryLimit;

    // Values from executeTransaction
    private AccessoryParameters executeAccessoryParameters;
    /**
     * Written only by the session-based execute variant, so a later call to another variant leaves
     * an older session identifier in place.
     */
    private String executeSessionIdentifier;
    /**
     * Written by both the account-based and the mode-based execute variants, so it holds the value
     * from whichever of them ran last.
     */
    private TransactionParameters executeTransactionParameters;
    /**
     * Written only by the account-based execute variant.
     */
    private AccountParameters executeAccountParameters;
    /**
     * Written by the session-based and mode-based variants but not the account-based one.
     */
    private TransactionProcessParameters executeTransactionProcessParameters;
    /**
     * Shared by getTransaction, queryTransactions, the mode-based execute variant and
     * amendTransaction, so it holds the mode from whichever of these ran last, not only from
     * executions.
     */
    private TransactionMode transactionMode;

    // Values from amendTransaction
    private TransactionParameters amendTransactionParameters;

    private SignatureType submitSignatureType;
    private byte[] submitSignatureData;

    public MockSdkProviderValueHolder() {
    }

    public ProviderMode getLoginProviderMode() {
        return loginProviderMode;
    }

    public void setLoginProviderMode(ProviderMode loginProviderMode) {
        this.loginProviderMode = loginProviderMode;
    }

    public String getLoginMerchantIdentifier() {
        return loginMerchantIdentifier;
    }

    public void setLoginMerchantIdentifier(String loginMerchantIdentifier) {
        this.loginMerchantIdentifier = loginMerchantIdentifier;
    }

    public String getLoginMerchantSecret() {
        return loginMerchantSecret;
    }

    public void setLoginMerchantSecret(String loginMerchantSecret) {
        this.loginMerchantSecret = loginMerchantSecret;
    }

    public String getGetTransactionIdentifier() {
        return getTransactionIdentifier;
    }

    public void setGetTransactionIdentifier(String getTransactionIdentifier) {
        this.getTransactionIdentifier = getTransactionIdentifier;
    }

    public FilterParameters getQueryFilterParameters() {
        return queryFilterParameters;
    }

    public void setQueryFilterParameters(FilterParameters queryFilterParameters) {
        this.queryFilterParameters = queryFilterParameters;
    }

    public Boolean getQueryIncludeReceipts() {
        return queryIncludeReceipts;
    }

    public void setQueryIncludeReceipts(Boolean queryIncludeReceipts) {
        this.queryIncludeReceipts = queryIncludeReceipts;
    }

    public Integer getQueryOffset() {
        return queryOffset;
    }

    public void setQueryOffset(Integer queryOffset) {
        this.queryOffset = queryOffset;
    }

    public Integer getQueryLimit() {
        return queryLimit;
    }

    public void setQueryLimit(Integer queryLimit) {
        this.queryLimit = queryLimit;
    }

    public AccessoryParameters getExecuteAccessoryParameters() {
        return executeAccessoryParameters;
    }

    public void setExecuteAccessoryParameters(AccessoryParameters executeAccessoryParameters) {
        this.executeAccessoryParameters = executeAccessoryParameters;
    }

    public String getExecuteSessionIdentifier() {
        return executeSessionIdentifier;
    }

    public void setExecuteSessionIdentifier(String executeSessionIdentifier) {
        this.executeSessionIdentifier = executeSessionIdentifier;
    }

    public TransactionParameters getExecuteTransactionParameters() {
        return executeTransactionParameters;
    }

    public void setExecuteTransactionParameters(TransactionParameters executeTransactionParameters) {
        this.executeTransactionParameters = executeTransactionParameters;
    }

    public AccountParameters getExecuteAccountParameters() {
        return executeAccountParameters;
    }

    public void setExecuteAccountParameters(AccountParameters executeAccountParameters) {
        this.executeAccountParameters = executeAccountParameters;
    }

    public TransactionProcessParameters getExecuteTransactionProcessParameters() {
        return executeTransactionProcessParameters;
    }

    public void setExecuteTransactionProcessParameters(TransactionProcessParameters executeTransactionProcessParameters) {
        this.executeTransactionProcessParameters = executeTransactionProcessParameters;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(TransactionMode transactionMode) {
        this.transactionMode = transactionMode;
    }

    public TransactionParameters getAmendTransactionParameters() {
        return amendTransactionParameters;
    }

    public void setAmendTransactionParameters(TransactionParameters amendTransactionParameters) {
        this.amendTransactionParameters = amendTransactionParameters;
    }

    public SignatureType getSubmitSignatureType() {
        return submitSignatureType;
    }

    public void setSubmitSignatureType(SignatureType submitSignatureType) {
        this.submitSignatureType = submitSignatureType;
    }

    public byte[] getSubmitSignatureData() {
        return submitSignatureData;
    }

    /**
     * The same array reference is stored and later returned by the getter.
     */
    public void setSubmitSignatureData(byte[] submitSignatureData) {
        this.submitSignatureData = submitSignatureData;
    }
}
