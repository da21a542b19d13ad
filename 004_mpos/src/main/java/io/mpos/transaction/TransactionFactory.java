/*
 * Builds the transaction objects of the payment flow, each call returning a new instance from the
 * given collaborators and keeping no state of its own between calls. Accessory, online and status
 * transactions wrap the payment accessory directly, while the localized path first assembles a
 * TransactionLocalizer and hands it to the DefaultTransaction it creates. The offline path returns
 * an OfflineTransaction under its DefaultTransaction supertype, so callers can treat offline and
 * localized transactions alike.
 */
package io.mpos.transaction;

import io.mpos.internal.processing.TransactionProcessor;
import io.mpos.internal.processing.TransactionSession;
import io.mpos.internal.session.SessionContext;
import io.mpos.internal.transaction.offline.OfflineTransaction;
import io.mpos.internal.transaction.offline.TransactionLocalizer;
import io.mpos.internal.transaction.types.AccessoryTransaction;
import io.mpos.internal.transaction.types.DefaultTransaction;
import io.mpos.internal.transaction.types.OnlineTransaction;
import io.mpos.internal.transaction.types.StatusTransaction;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.Locale;

/**
 * Factory class for creating transaction instances.
 */
public class TransactionFactory {
    public AccessoryTransaction createAccessoryTransaction(TransactionSession transactionSession, AbstractPaymentAccessory paymentAccessory) {
        return new AccessoryTransaction(transactionSession, paymentAccessory);
    }

    /**
     * The DefaultTransaction passed last is handed on to the new OnlineTransaction together with
     * the configuration, whitelist cache and provider options.
     */
    public OnlineTransaction createOnlineTransaction(TransactionSession transactionSession, Configuration sdkConfiguration, WhitelistCache whitelistCache, ProviderOptions providerOptions, AbstractPaymentAccessory paymentAccessory, DefaultTransaction transaction) {
        return new OnlineTransaction(transactionSession, sdkConfiguration, whitelistCache, providerOptions, paymentAccessory, transaction);
    }

    /**
     * Both configuration parameters have the same type, so the compiler cannot catch them being
     * swapped; the first goes only to the transaction, the second is given to both the localizer
     * and the transaction.
     */
    public DefaultTransaction createLocalizedTransaction(TransactionSession transactionSession,
                                        TransactionProcessor transactionProcessor,
                                        SessionContext sessionContext,
                                        io.mpos.shared.provider.configuration.Configuration configuration,
                                        Configuration authenticationConfiguration,
                                        Locale locale,
                                        AbstractPaymentAccessory paymentAccessory) {

        // The localizer receives the same session, processor and session context that describe the
        // transaction it is attached to.
        TransactionLocalizer localizable = new TransactionLocalizer(authenticationConfiguration, sessionContext, locale, transactionProcessor, transactionSession);
        return new DefaultTransaction(transactionSession, sessionContext, configuration, authenticationConfiguration, localizable, paymentAccessory);
    }

    public DefaultTransaction createOfflineTransaction(Configuration configuration, AbstractPaymentAccessory paymentAccessory) {
        return new OfflineTransaction(configuration, paymentAccessory);
    }

    public StatusTransaction createStatusTransaction(AbstractPaymentAccessory paymentAccessory) {
        return new StatusTransaction(paymentAccessory);
    }
}
