/*
 * Builds startable transaction processes from the provider, accessory module and process tracker
 * it was constructed with, choosing the concrete class by the parameters' type.
 * createAccessoryProcess and createTransactionProcess build processes that take the accessory
 * module and cast the provider to ProviderWithServerSubsystem. createBasicProcess builds refund
 * and capture processes that take the provider as it is and no accessory module. Unsupported
 * parameter types raise an MposRuntimeException with PARAMETER_INVALID.
 */
package io.mpos.process.notify;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.process.CaptureTransactionProcess;
import io.mpos.process.CardNotPresentRefundTransactionProcess;
import io.mpos.process.CardPresentTransactionProcess;
import io.mpos.process.RefundTransactionProcess;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;

public class ProcessFactory {

    /**
     * These fields are public, and every process this factory creates gets the same three
     * instances.
     */
    public Provider provider;
    public DefaultAccessoryModule accessoryModule;
    public ProcessTracker tracker;

    public ProcessFactory(Provider provider, DefaultAccessoryModule accessoryModule, ProcessTracker tracker) {
        this.provider = provider;
        this.accessoryModule = accessoryModule;
        this.tracker = tracker;
    }

    public StartableTransactionProcess createAccessoryProcess(String identifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        // Creates a card-present process in ONLINE mode with null transaction parameters and the
        // given identifier; the provider must be a ProviderWithServerSubsystem or the cast throws
        // ClassCastException.
        return new CardPresentTransactionProcess((ProviderWithServerSubsystem)provider, TransactionMode.ONLINE, accessoryModule, tracker, null, accessoryParameters, processParameters, listener, identifier);
    }

    public StartableTransactionProcess createTransactionProcess(TransactionParameters parameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener listener) {
        StartableTransactionProcess process;

        // Example: CHARGE gives a CardPresentTransactionProcess with no identifier, REFUND gives a
        // CardNotPresentRefundTransactionProcess, and CAPTURE or any other type reaches the
        // default and throws.
        switch (parameters.getParametersType()) {
            case CHARGE:
                process = new CardPresentTransactionProcess((ProviderWithServerSubsystem)provider, TransactionMode.ONLINE, accessoryModule, tracker, parameters, accessoryParameters, processParameters, listener, null /*identifier*/);
                break;

            case REFUND: {
                process = new CardNotPresentRefundTransactionProcess((ProviderWithServerSubsystem)provider, accessoryModule, tracker, parameters, accessoryParameters, processParameters, listener);
                break;
            }

            default:
                // The message names the type that had no case, e.g. "Cannot create a process for
                // CAPTURE TransactionParameters!".
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + parameters.getParametersType() + " TransactionParameters!"));
        }

        return process;
    }

    public StartableTransactionProcess createBasicProcess(TransactionParameters parameters, BasicTransactionProcessListener listener) {
        StartableTransactionProcess process;

        // Here REFUND gives a RefundTransactionProcess rather than the card-not-present one from
        // createTransactionProcess, and CHARGE falls to the default and throws.
        switch (parameters.getParametersType()) {
            case REFUND:
                process = new RefundTransactionProcess(provider, TransactionMode.ONLINE, tracker, parameters, listener);
                break;

            case CAPTURE:
                process = new CaptureTransactionProcess(provider, tracker, parameters, listener);
                break;

            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + parameters.getParametersType() + " TransactionParameters!"));
        }

        return process;
    }
}
