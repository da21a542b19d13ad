/*
 * Turns transaction parameters into a new offline CHARGE transaction without any network call and
 * reports the outcome through the callback once. register() first runs three guard checks in
 * order: the type, then the configuration, then the tipping feature. Each failed check calls
 * onFailure and returns early. Only when all three pass does it build the transaction, fill in its
 * details and hand it to onSuccess. Nothing is stored here; the caller receives the object for
 * later processing.
 */
package io.mpos.offline;

import io.mpos.errors.ErrorType;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.abort.ProcessingOption.Feature;
import io.mpos.offline.transaction.UuidHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Registers a transaction for offline processing.
 * This will create a {@link Transaction} object for later processing.
 */
public final class RegisterOfflineService {
    private final TransactionParameters parameters;
    private final Configuration configuration;
    private final ResultCallback<Transaction> callback;

    public RegisterOfflineService(TransactionParameters parameters, Configuration configuration, ResultCallback<Transaction> callback) {
        this.parameters = parameters;
        this.configuration = configuration;
        this.callback = callback;
    }

    public final void register() {
        Log.i(RegisterOfflineService.class.getSimpleName(), "registering transaction");

        // This check runs before the configuration check, so a wrong type is reported even when no
        // configuration exists.
        if (parameters.getType() != TransactionType.CHARGE) {
            callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "The transaction type must be CHARGE"));
            return;
        }

        // The null check comes first, so the later calls to getActiveToken and
        // getProcessingOptionsContainer are never reached with a null configuration.
        if (configuration == null || !configuration.isConfigured()) {
            callback.onFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "The configuration token is missing. Synchronize the SDK configuration and try again"));
            return;
        }

        // A tip is rejected only when one is given. A null included tip skips the feature lookup
        // entirely.
        if (parameters.getIncludedTipAmount() != null && !configuration.getProcessingOptionsContainer().hasFeature(Feature.TIPPING)) {
            callback.onFailure(new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, "Tipping feature is not enabled"));
            return;
        }

        UuidHelper uuidHelper = new UuidHelper();

        DefaultTransaction transaction = new DefaultTransaction(parameters.getAmount(), parameters.getCurrency(), parameters.getType());
        transaction.setConfigurationToken(configuration.getActiveToken().getIdentifier());
        // The identifier is a random UUID without dashes, which is 32 hex characters.
        transaction.setIdentifier(UuidHelper.generate());
        // Offline charges are always flagged for auto capture.
        transaction.setAutoCapture(true);
        transaction.setSubject(parameters.getSubject());
        transaction.setCustomIdentifier(parameters.getCustomIdentifier());
        transaction.setStatementDescriptor(parameters.getStatementDescriptor());
        // The creation time is taken from the device clock, in epoch milliseconds.
        transaction.setCreatedTimestamp(System.currentTimeMillis());
        transaction.setMode(TransactionMode.OFFLINE);
        // INITIALIZED is among the statuses that VoidOfflineService refuses, so a freshly
        // registered transaction cannot be voided until its status changes.
        transaction.setStatus(TransactionStatus.INITIALIZED);

        // The cast assumes that a new DefaultTransaction exposes DefaultTransactionDetails; the
        // setters below need that concrete type.
        DefaultTransactionDetails details = (DefaultTransactionDetails)transaction.getDetails();
        details.setIncludedTipAmount(parameters.getIncludedTipAmount());
        details.setApplicationFee(parameters.getApplicationFee());
        details.setMetadata(parameters.getMetadata());
        // The tip can never be adjusted afterwards, whether or not a tip was included.
        details.setTipAdjustStatus(TipAdjustStatus.NOT_ADJUSTABLE);

        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.NONE);

        callback.onSuccess(transaction);
    }

}
