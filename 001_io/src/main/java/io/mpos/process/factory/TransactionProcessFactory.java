/*
 * Builds the right transaction process for a request by checking the parameters' type, and for
 * card processes the online or offline mode. The four collaborators come in once through the
 * constructor and are handed to each new process. Every create method either returns a new
 * StartableTransactionProcess or throws an MposRuntimeException wrapping a PARAMETER_INVALID error
 * when the type has no matching process.
 */
package io.mpos.process.factory;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.process.CaptureTransactionProcess;
import io.mpos.process.CardPresentTransactionProcess;
import io.mpos.process.RefundTransactionProcess;
import io.mpos.process.TipAdjustTransactionProcess;
import io.mpos.process.WalletTransactionProcess;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The TransactionProcessFactory creates Transaction Processes for the given parameters.
 */
public final class TransactionProcessFactory {

    /**
     * Passed to every process this factory creates.
     */
    private Provider provider;

    /**
     * Used only for wallet charge processes.
     */
    private TransactionLocalRegistrationService registrationService;

    /**
     * Passed only to CardPresentTransactionProcess instances, the processes that use accessory
     * parameters.
     */
    private DefaultAccessoryModule accessoryModule;

    /**
     * Shared with every created process, so all of them report to the same tracker.
     */
    private ProcessTracker processTracker;

    /**
     * Stores the references as given without null checks, so a null only shows up once a process
     * receives it.
     */
    public TransactionProcessFactory(Provider provider, TransactionLocalRegistrationService registrationService, DefaultAccessoryModule accessoryModule, ProcessTracker processTracker) {
        this.provider = provider;
        this.registrationService = registrationService;
        this.accessoryModule = accessoryModule;
        this.processTracker = processTracker;
    }

    /**
     * Builds a card-present refund from a transaction identifier alone: the transaction parameters
     * argument is null and the identifier goes in the last slot, the reverse of the other
     * card-present calls, which pass parameters and a null identifier.
     */
    public final StartableTransactionProcess createReferencedRefundProcess(String referencedTransactionIdentifier,
                                                                           AccessoryParameters accessoryParameters,
                                                                           TransactionProcessParameters transactionProcessParameters,
                                                                           TransactionProcessListener listener) {
        return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, processTracker, null,
                accessoryParameters, transactionProcessParameters, listener, referencedTransactionIdentifier);
    }

    /**
     * Accepts only CHARGE and REFUND parameters; any other type, such as CAPTURE, reaches the
     * default branch and throws.
     */
    public final StartableTransactionProcess createOnlineAccessoryProcess(TransactionParameters transactionParameters,
                                                                          AccessoryParameters accessoryParameters,
                                                                          TransactionProcessParameters transactionProcessParameters,
                                                                          TransactionProcessListener listener) {
        switch (transactionParameters.getParametersType()) {
            case CHARGE:
                return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, processTracker, transactionParameters,
                        accessoryParameters, transactionProcessParameters, listener, null);
            case REFUND:
                // deprecated
                if (transactionParameters.getReferencedTransactionIdentifier() != null) {
                    Log.w(TransactionProcessFactory.class.getSimpleName(), "Deprecated, accessory parameters are being ignored. " +
                            "Please use refund transaction parameters with the amendTransaction() method.");
                    return new RefundTransactionProcess(provider, TransactionMode.ONLINE, processTracker, transactionParameters, listener);
                }
                // A refund without a referenced identifier is run on the accessory like a charge.
                return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, processTracker, transactionParameters,
                        accessoryParameters, transactionProcessParameters, listener, null);
            default:
                // The message includes the type's string form, so a CAPTURE request yields an
                // error naming CAPTURE.
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Requires CHARGE transaction parameters and WALLET account parameters; all other combinations
     * throw.
     */
    public final StartableTransactionProcess createWalletChargeProcess(TransactionParameters transactionParameters,
                                                                       AccountParameters accountParameters,
                                                                       BasicTransactionProcessWithRegistrationListener listener) {
        // The transaction type is checked first, so for a non-CHARGE request
        // accountParameters.getType() is never called and that error names the transaction type,
        // not the account type.
        if (transactionParameters.getParametersType() == TransactionParameters.Type.CHARGE) {
            switch (accountParameters.getType()) {
                case WALLET:
                    // Only this process receives registrationService; the listener type here also
                    // carries registration callbacks.
                    return new WalletTransactionProcess(provider, processTracker, registrationService, transactionParameters, accountParameters, listener);
                default:
                    throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + accountParameters.getType() + " AccountParameters!"));
            }
        } else {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Creates processes that need no accessory and always run in online mode; CHARGE is not
     * handled here and throws, since charges go through the accessory or wallet methods.
     */
    public final StartableTransactionProcess createOnlineProcess(TransactionParameters transactionParameters,
                                                                 BasicTransactionProcessListener listener) {
        switch (transactionParameters.getParametersType()) {
            case REFUND:
                // Unlike the REFUND branch of createOnlineAccessoryProcess, any REFUND goes here
                // to RefundTransactionProcess, with or without a referenced identifier.
                return new RefundTransactionProcess(provider, TransactionMode.ONLINE, processTracker, transactionParameters, listener);
            case CAPTURE:
                // Capture and tip adjust processes take no TransactionMode argument, unlike refund
                // and card-present processes.
                return new CaptureTransactionProcess(provider, processTracker, transactionParameters, listener);
            case TIP_ADJUST:
                return new TipAdjustTransactionProcess(provider, processTracker, transactionParameters, listener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Offline mode supports only CHARGE on the accessory; an offline card refund has no branch
     * here and throws.
     */
    public final StartableTransactionProcess createOfflineAccessoryProcess(TransactionParameters transactionParameters,
                                                                           AccessoryParameters accessoryParameters,
                                                                           TransactionProcessParameters transactionProcessParameters,
                                                                           TransactionProcessListener listener) {
        switch (transactionParameters.getParametersType()) {
            case CHARGE:
                // The same construction as the online CHARGE case, except for
                // TransactionMode.OFFLINE.
                return new CardPresentTransactionProcess(provider, TransactionMode.OFFLINE, accessoryModule, processTracker, transactionParameters,
                        accessoryParameters, transactionProcessParameters, listener, null);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * The offline counterpart of the REFUND branch in createOnlineProcess; every other type
     * throws.
     */
    public final StartableTransactionProcess createOfflineRefundProcess(TransactionParameters transactionParameters,
                                                                        BasicTransactionProcessListener listener) {
        switch (transactionParameters.getParametersType()) {
            case REFUND:
                return new RefundTransactionProcess(provider, TransactionMode.OFFLINE, processTracker, transactionParameters, listener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));

        }
    }

}
