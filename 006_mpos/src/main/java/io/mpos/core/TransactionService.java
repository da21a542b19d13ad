/*
 * Declares the backend calls a provider implementation carries out over a payment: capability
 * lookups, initiating or resuming, preparing and submitting, connecting an accessory, authorizing
 * or verifying the account, signature, completion or abort, plus terms, metrics upload, offline
 * sync and reporting. Every method returns void and delivers its outcome to the callback or
 * listener passed in. The constructor only hands the provider on to ProviderOperations, and no
 * call order is enforced here, so sequencing rests with implementations and their callers.
 */
package io.mpos.core;

import io.mpos.internal.processing.ProviderOperations;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.provider.Provider;
import io.mpos.provider.service.callback.AccountCallback;
import io.mpos.provider.service.callback.CapabilitiesCallback;
import io.mpos.provider.service.callback.CompletionCallback;
import io.mpos.provider.service.callback.InitiationCallback;
import io.mpos.provider.service.callback.SignatureCallback;
import io.mpos.provider.service.callback.SubmitCallback;
import io.mpos.provider.service.callback.SyncCallback;
import io.mpos.provider.service.callback.TermsCallback;
import io.mpos.provider.service.callback.TransactionCapabilitiesCallback;
import io.mpos.provider.service.callback.TransactionPreparedCallback;
import io.mpos.provider.service.callback.TransactionReportCallback;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;

public abstract class TransactionService extends ProviderOperations {

    public TransactionService(Provider provider) {
        super(provider);
    }

    /**
     * Keyed by merchant and terminal with no locale, whereas the localized variant below takes a
     * locale and no terminal; both answer through TransactionCapabilitiesCallback.
     */
    public abstract void fetchCapabilities(String merchantIdentifier, String terminalIdentifier, TransactionCapabilitiesCallback callback);

    public abstract void fetchLocalizedCapabilities(String merchantIdentifier, Locale locale, TransactionCapabilitiesCallback callback);

    /**
     * Shares its parameters and AccountCallback with verifyAccount, so the two are told apart only
     * by which method is called.
     */
    public abstract void authorizeAccount(Transaction transaction, AccountParameters parameters, Locale locale, AccountCallback callback);

    public abstract void verifyAccount(Transaction transaction, AccountParameters parameters, Locale locale, AccountCallback callback);

    public abstract void startTransaction(Transaction transaction, Locale locale, AccountCallback callback);

    public abstract void requestSignature(Transaction transaction, Locale locale, SignatureCallback callback);

    public abstract void completeTransaction(Transaction transaction, Locale locale, CompletionCallback callback);

    /**
     * Unlike the other lifecycle calls it receives no Transaction, only a message, locale and
     * reason.
     */
    public abstract void abortTransaction(String message, Locale locale, AbortReason reason, CompletionCallback callback);

    public abstract void resumeTransaction(TransactionParameters parameters, Locale locale, InitiationCallback callback);

    public abstract void initiateTransaction(TransactionParameters parameters, Locale locale, InitiationCallback callback);

    /**
     * Reports through CapabilitiesCallback, whose success lacks the summary string that
     * TransactionCapabilitiesCallback carries, and takes no locale.
     */
    public abstract void connectAccessory(TransactionParameters parameters, AccessoryDetails accessoryDetails, CapabilitiesCallback callback);

    public abstract void prepareTransaction(TransactionParameters parameters, Locale locale, TransactionPreparedCallback callback);

    public abstract void submitTransaction(TransactionParameters parameters, Locale locale, SubmitCallback callback);

    /**
     * Both listener-based calls use a listener typed with this class and Void, so success carries
     * no result value.
     */
    public abstract void registerListener(GenericOperationSuccessFailureListener<TransactionService, Void> listener);

    public abstract void uploadMetrics(List<BackendMetricsDTO> metrics, GenericOperationSuccessFailureListener<TransactionService, Void> listener);

    public abstract void fetchTerms(Locale locale, TermsCallback callback);

    public abstract void syncTransactions(String appId, List<Transaction> transactions, SyncCallback callback);

    public abstract void reportTransaction(Transaction transaction, TransactionReportCallback callback);

}
