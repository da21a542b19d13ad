/*
 * Builds startable transaction processes from caller parameters by picking the concrete process
 * class and the online or offline mode from the parameters' type, workflow and payment scheme.
 * Every method hands the same provider and process tracker, held since construction, to the
 * process it creates. Only charge processes get the accessory module, and only account-based
 * processes get the registration service. Each method either returns a new process or throws
 * MposRuntimeException with a PARAMETER_INVALID error; none of them returns null.
 */
package io.mpos.process.factory;

import io.mpos.core.process.AccountTransactionProcess;
import io.mpos.core.process.CaptureTransactionProcess;
import io.mpos.core.process.ChargeTransactionProcess;
import io.mpos.core.process.RefundTransactionProcess;
import io.mpos.core.process.TipAdjustTransactionProcess;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsScheme;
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
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionProcessFactory {
    /**
     * The four collaborators are assigned only in the constructor and are passed unchanged into
     * each process this factory builds, so every process shares the same instances.
     */
    private Provider provider;
    private TransactionLocalRegistrationService registrationService;
    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker processTracker;

    public TransactionProcessFactory(Provider provider, TransactionLocalRegistrationService registrationService, DefaultAccessoryModule accessoryModule,
                                     ProcessTracker processTracker) {
        this.provider = provider;
        this.registrationService = registrationService;
        this.accessoryModule = accessoryModule;
        this.processTracker = processTracker;
    }

    /**
     * Charges an existing transaction found by its identifier. The transaction-parameters slot is
     * null and the identifier fills the last slot, the reverse of createOnlineProcess, which
     * passes parameters and a null identifier. The mode is always ONLINE, and the identifier is
     * not checked here.
     */
    public StartableTransactionProcess createOnlineProcessForIdentifier(String transactionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        return new ChargeTransactionProcess(this.provider, TransactionMode.ONLINE, this.accessoryModule, this.processTracker, null, accessoryParameters, processParameters, listener, transactionIdentifier);
    }

    public StartableTransactionProcess createOnlineProcess(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        // Alternative payment method workflows are rejected before the type switch, so even a
        // CHARGE with that workflow throws here; those combinations are built only by
        // createAlternativePaymentProcess.
        if (transactionParameters.getWorkflow() == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters and " + transactionParameters.getWorkflow() + " Workflow!"));
        }
        // A CHARGE gives an online ChargeTransactionProcess, and a REFUND gives one of the two
        // processes below. Any other type, for example CAPTURE, falls to the default branch and
        // throws.
        switch (transactionParameters.getParametersType()) {
            case CHARGE:
                return new ChargeTransactionProcess(this.provider, TransactionMode.ONLINE, this.accessoryModule, this.processTracker, transactionParameters, accessoryParameters, processParameters, listener, null);
            case REFUND:
                // online refunds
                if (transactionParameters.getReferencedTransactionIdentifier() != null) {
                    Log.w("TransactionProcessFactory", "Deprecated, accessory parameters are being ignored. Please use refund transaction parameters with the amendTransaction() method.");
                    return new RefundTransactionProcess(this.provider, TransactionMode.ONLINE, this.processTracker, transactionParameters, listener);
                } else {
                    // Without a referenced transaction, the refund runs through
                    // ChargeTransactionProcess with the accessory module and accessory parameters,
                    // so that class receives REFUND-type parameters on this path.
                    return new ChargeTransactionProcess(this.provider, TransactionMode.ONLINE, this.accessoryModule, this.processTracker, transactionParameters, accessoryParameters, processParameters, listener, null);
                }
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Only the CYBERSOURCE_TOKEN scheme is accepted. Transaction parameters are null and the
     * idempotency key is passed, the opposite of createAlternativePaymentProcess, which passes
     * transaction parameters and a null key.
     */
    public StartableTransactionProcess createCyberSourceTokenProcess(AccountParameters parameters, String idempotencyKey, BasicTransactionProcessWithRegistrationListener listener){
        if(parameters.getScheme() == PaymentDetailsScheme.CYBERSOURCE_TOKEN){
            return new AccountTransactionProcess(this.provider, this.processTracker, this.registrationService, null, parameters, idempotencyKey, listener);
        } else {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + parameters.getScheme() + " AccountParameters scheme!"));
        }
    }

    public StartableTransactionProcess createAlternativePaymentProcess(TransactionParameters transactionParameters, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener listener) {
        // Both accepted combinations need the ALTERNATIVE_PAYMENT_METHOD workflow: CHARGE with
        // ALIPAY, or REFUND with CYBERSOURCE_TOKEN. A REFUND with ALIPAY, or a CHARGE with a
        // default workflow, reaches the else branch. The error text names only the parameter type,
        // even when the scheme or workflow caused the rejection.
        if (transactionParameters.getWorkflow() == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD && ((transactionParameters.getParametersType() == TransactionParameters.Type.CHARGE && accountParameters.getScheme() == PaymentDetailsScheme.ALIPAY) || (transactionParameters.getParametersType() == TransactionParameters.Type.REFUND && accountParameters.getScheme() == PaymentDetailsScheme.CYBERSOURCE_TOKEN))) {
            return new AccountTransactionProcess(this.provider, this.processTracker, this.registrationService, transactionParameters, accountParameters, null, listener);
        } else {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Builds processes that take neither the accessory module nor accessory parameters. A REFUND
     * here is always ONLINE, and CHARGE is not accepted, so it throws in the default branch.
     */
    public StartableTransactionProcess createBasicProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        if (transactionParameters.getWorkflow() == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters and " + transactionParameters.getWorkflow() + " Workflow!"));
        }
        switch (transactionParameters.getParametersType()) {
            case REFUND:
                return new RefundTransactionProcess(this.provider, TransactionMode.ONLINE, this.processTracker, transactionParameters, listener);
            case CAPTURE:
                return new CaptureTransactionProcess(this.provider, this.processTracker, transactionParameters, listener);
            case TIP_ADJUST:
                return new TipAdjustTransactionProcess(this.provider, this.processTracker, transactionParameters, listener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Offline mode supports only CHARGE. The process is the same ChargeTransactionProcess class as
     * an online charge, but with TransactionMode.OFFLINE.
     */
    public StartableTransactionProcess createOfflineProcess(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        if (transactionParameters.getWorkflow() == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters and " + transactionParameters.getWorkflow() + " Workflow!"));
        }
        switch (transactionParameters.getParametersType()) {
            case CHARGE:
                return new ChargeTransactionProcess(this.provider, TransactionMode.OFFLINE, this.accessoryModule, this.processTracker, transactionParameters, accessoryParameters, processParameters, listener, null);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * The offline counterpart of the REFUND branch in createBasicProcess: it accepts only REFUND,
     * takes no accessory module, and differs only in passing TransactionMode.OFFLINE.
     */
    public StartableTransactionProcess createOfflineRefundProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        if (transactionParameters.getWorkflow() == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters and " + transactionParameters.getWorkflow() + " Workflow!"));
        }
        switch (transactionParameters.getParametersType()) {
            case REFUND:
                return new RefundTransactionProcess(this.provider, TransactionMode.OFFLINE, this.processTracker, transactionParameters, listener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }
}
