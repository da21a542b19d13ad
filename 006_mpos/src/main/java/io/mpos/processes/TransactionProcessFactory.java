/*
 * Builds the startable process that fits the requested parameters, choosing among card-present,
 * refund, capture, tip-adjust, barcode-scanner, alternative-payment, wrapping-lookup and special
 * processes from SpecialProcessFactory. The constructor stores a provider, registration service,
 * accessory module, tracker and transaction provider, and the create methods hand these shared
 * collaborators to the process they build. Each method picks a process by parameters type,
 * workflow or payment scheme, and it rejects an unsupported combination by throwing
 * MposRuntimeException with a PARAMETER_INVALID error. Several branches first ask the transaction
 * provider to assert that no conflicting card or non-card process is running. The offline variants
 * accept only narrow POS cases and build their processes in OFFLINE mode.
 */
package io.mpos.processes;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.process.AlternativePaymentTransactionProcess;
import io.mpos.process.BarcodeScannerTransactionProcess;
import io.mpos.process.CaptureTransactionProcess;
import io.mpos.process.CardPresentTransactionProcess;
import io.mpos.process.RefundTransactionProcess;
import io.mpos.process.TipAdjustTransactionProcess;
import io.mpos.process.WrappingLookupTransactionProcess;
import io.mpos.internal.process.giftcard.SpecialProcessFactory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.DefaultTransactionProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionProcessFactory {

    /**
     * Collaborators fixed at construction and never reassigned, so processes from one factory
     * share them; createTransactionProcess mostly uses its own same-named arguments instead.
     */
    private DefaultProvider provider;
    private DefaultTransactionProvider transactionProvider;
    private TransactionLocalRegistrationService registrationService;
    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker tracker;

    public TransactionProcessFactory(DefaultProvider provider, TransactionLocalRegistrationService registrationService, DefaultAccessoryModule accessoryModule, ProcessTracker tracker, DefaultTransactionProvider transactionProvider) {
        this.provider = provider;
        this.registrationService = registrationService;
        this.accessoryModule = accessoryModule;
        this.tracker = tracker;
        this.transactionProvider = transactionProvider;
    }

    /**
     * Builds a lookup process for an identifier. It passes this factory along with the shared
     * collaborators and the caller's listener.
     */
    public StartableTransactionProcess createAccessoryProcess(String identifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        return new WrappingLookupTransactionProcess(identifier, provider, tracker, accessoryParameters, accessoryModule, registrationService, processParameters, listener, this);
    }

    /**
     * Dispatches first on parameters type and then, for CHARGE, on workflow. For example, a CHARGE
     * with workflow ALTERNATIVE_PAYMENT_METHOD yields a barcode-scanner process after checking
     * that no non-card process is ongoing. A CHARGE with any workflow other than GIFT_CARD or
     * alternative payment yields an online card-present process.
     */
    public StartableTransactionProcess createCardProcess(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {

        switch (transactionParameters.getParametersType()) {
            // These three types go to the special factory without any ongoing-process assertion,
            // unlike the CHARGE and REFUND branches.
            case ACTIVATION:
            case BALANCE_INQUIRY:
            case CASHOUT:
                return new SpecialProcessFactory().createProcess(tracker, provider, accessoryModule, transactionParameters, accessoryParameters, listener);
            case CHARGE:
                switch (transactionParameters.getWorkflow()) {
                    case GIFT_CARD:
                        // The assertion runs before construction, so a conflicting start throws
                        // before any process object exists.
                        transactionProvider.assertCardProcessNotOngoing();
                        return new SpecialProcessFactory().createProcess(tracker, provider, accessoryModule, transactionParameters, accessoryParameters, listener);
                    case ALTERNATIVE_PAYMENT_METHOD:
                        transactionProvider.assertNonCardProcessNotOngoing();
                        // The null first argument means no referenced transaction: the charge is
                        // described only by the parameters, the reverse of the call in
                        // createTransactionProcess.
                        return new BarcodeScannerTransactionProcess(null, transactionParameters, accessoryParameters, accessoryModule, provider, tracker, registrationService, listener);
                    default:
                        transactionProvider.assertCardProcessNotOngoing();
                        // The trailing null is the referenced transaction identifier. A fresh
                        // charge has none, unlike createTransactionProcess, which passes one with
                        // null parameters.
                        return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, tracker, transactionParameters, accessoryParameters, processParameters,
                                listener, null);
                }
            case REFUND:
                // The assertion runs before the workflow check. While a card process is ongoing,
                // an alternative-payment refund therefore fails in the assertion rather than with
                // the parameter error below.
                transactionProvider.assertCardProcessNotOngoing();
                if (transactionParameters.getWorkflow() == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD) {
                    throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters and " + transactionParameters.getWorkflow() + " Workflow!"));
                }
                // A refund that references a transaction is handled by RefundTransactionProcess,
                // which receives no accessory or process parameters, hence the warning. Without a
                // reference, the refund becomes a card-present process that uses the accessory.
                if (transactionParameters.getReferencedTransactionIdentifier() != null) {
                    Log.w("TransactionProcessFactory", "Deprecated, accessory parameters are being ignored. Please use refund transaction parameters with the amendTransaction() method.");
                    return new RefundTransactionProcess(provider, TransactionMode.ONLINE, tracker, transactionParameters, listener);
                } else {
                    return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, tracker, transactionParameters, accessoryParameters, processParameters,
                            listener, null);
                }
            // Types such as CAPTURE and TIP_ADJUST land here; they are only handled by
            // createSimpleProcess.
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Builds a process for an existing transaction. The cast requires a DefaultTransaction, so any
     * other implementation fails with ClassCastException. A null transaction or null workflow
     * fails with NullPointerException before any process is built.
     */
    public StartableTransactionProcess createTransactionProcess(Transaction referencedTransaction, AccessoryParameters accessoryParameters, AccessoryModule accessoryModule, DefaultProvider provider, ProcessTracker tracker, TransactionLocalRegistrationService registrationService, TransactionProcessListener listener, TransactionProcessParameters processParameters) {
        TransactionWorkflowType workflow = ((DefaultTransaction) referencedTransaction).getWorkflow();

        switch (workflow) {
            case GIFT_CARD:
                // Only this branch uses the factory's own provider; the other two use the provider
                // argument, which shadows the field.
                return new SpecialProcessFactory().createProcessForTransaction(tracker, this.provider, accessoryModule, referencedTransaction, accessoryParameters, listener);
            case ALTERNATIVE_PAYMENT_METHOD:
                return new BarcodeScannerTransactionProcess(referencedTransaction, null, accessoryParameters, accessoryModule, provider, tracker, registrationService, listener);
            default:
                // Passes only the referenced identifier and null transaction parameters, so the
                // card-present process works from an existing transaction rather than new
                // parameters.
                return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, tracker, null, accessoryParameters, processParameters, listener, referencedTransaction.getIdentifier());
        }
    }

    /**
     * Only a CYBERSOURCE_TOKEN account scheme is accepted. Any other scheme, including null, falls
     * through to the throw.
     */
    public StartableTransactionProcess createAccountProcess(AccountParameters accountParameters, String identifier, BasicTransactionProcessWithRegistrationListener listener) {
        if (accountParameters.getScheme() == PaymentDetailsScheme.CYBERSOURCE_TOKEN) {
            // No transaction parameters here, but the identifier is passed.
            // createAccountTransactionProcess does the opposite.
            return new AlternativePaymentTransactionProcess(provider, tracker, this.registrationService, null, accountParameters, identifier, listener);
        }

        throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + accountParameters.getScheme() + " AccountParameters scheme!"));
    }

    /**
     * Accepts two combinations of transaction and account parameters and throws for everything
     * else; the scheme guard below runs first.
     */
    public StartableTransactionProcess createAccountTransactionProcess(TransactionParameters transactionParameters, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener listener) {
        TransactionWorkflowType workflow = transactionParameters.getWorkflow();
        PaymentDetailsScheme scheme = transactionParameters.getScheme();
        PaymentDetailsScheme accountScheme = accountParameters.getScheme();
        TransactionParameters.Type parametersType = transactionParameters.getParametersType();

        // A null transaction scheme skips this check. A non-null scheme other than ALIPAY or
        // WECHAT_PAY under the alternative-payment workflow is rejected here, with its own
        // message.
        if (workflow == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD && scheme != null && !Helper.isInEnum(scheme, new PaymentDetailsScheme[]{PaymentDetailsScheme.ALIPAY, PaymentDetailsScheme.WECHAT_PAY})) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "ALTERNATIVE_PAYMENT_METHOD workflow must have either ALIPAY or WECHAT_PAY as a scheme."));
        }

        // Accepted cases are an alternative-payment CHARGE whose account scheme is ALIPAY or
        // WECHAT_PAY, or a REFUND of any workflow with a CYBERSOURCE_TOKEN account. For example, a
        // REFUND with workflow POS and a CYBERSOURCE_TOKEN account passes, while a CHARGE with a
        // CYBERSOURCE_TOKEN account reaches the throw below.
        if ((workflow == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD && parametersType == TransactionParameters.Type.CHARGE
                && Helper.isInEnum(accountScheme, new PaymentDetailsScheme[]{PaymentDetailsScheme.ALIPAY, PaymentDetailsScheme.WECHAT_PAY})) || (parametersType == TransactionParameters.Type.REFUND && accountScheme == PaymentDetailsScheme.CYBERSOURCE_TOKEN)) {
            return new AlternativePaymentTransactionProcess(provider, tracker, registrationService, transactionParameters, accountParameters, null, listener);
        }

        // The message names only the parameters type, even when the workflow or account scheme
        // caused the rejection.
        throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
    }

    /**
     * Builds processes that need no accessory, all in online mode. The alternative-payment
     * workflow is rejected for every type before the type switch.
     */
    public StartableTransactionProcess createSimpleProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        if (transactionParameters.getWorkflow() == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters and " + transactionParameters.getWorkflow() + " Workflow!"));
        }

        switch (transactionParameters.getParametersType()) {
            case REFUND:
                // A refund built here always uses RefundTransactionProcess, whether or not a
                // referenced identifier is set. This differs from createCardProcess.
                return new RefundTransactionProcess(provider, TransactionMode.ONLINE, tracker, transactionParameters, listener);
            case CAPTURE:
                return new CaptureTransactionProcess(provider, tracker, transactionParameters, listener);
            case TIP_ADJUST:
                return new TipAdjustTransactionProcess(provider, tracker, transactionParameters, listener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
    }

    /**
     * Four checks run in order, and the first one that fails decides the error. For example, a
     * tip-adjustable POS charge without auto capture is rejected at the tip-adjustable check,
     * never reaching the auto-capture one.
     */
    public StartableTransactionProcess createOfflineStartProcess(TransactionParameters transactionParameters,
                                                                 AccessoryParameters accessoryParameters,
                                                                 TransactionProcessParameters processParameters,
                                                                 TransactionProcessListener listener) {


        // With the constant on the left of equals, a null workflow counts as not POS and is
        // rejected instead of raising NullPointerException.
        if (!TransactionWorkflowType.POS.equals(transactionParameters.getWorkflow())) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    String.format("Cannot create an offline start process for workflow %s. The workflow can only be POS.",
                            transactionParameters.getWorkflow())));
        }

        if (!TransactionParameters.Type.CHARGE.equals(transactionParameters.getParametersType())) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    String.format("Cannot create an offline start process for parameters type %s. The parameters type can only be CHARGE.",
                            transactionParameters.getParametersType())));
        }

        if (transactionParameters.isTipAdjustable()) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    "Cannot create an offline start process. Tip adjustable charge transactions are not supported in offline mode."));
        }

        // Requires auto capture, so a charge that would only be authorized cannot start offline.
        if (!transactionParameters.isAutoCapture()) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    "Cannot create an offline start process. Pre-Authorization is not supported in offline transactions."));
        }

        // The same card-present process as online, but in OFFLINE mode and without a referenced
        // identifier.
        return new CardPresentTransactionProcess(provider, TransactionMode.OFFLINE, accessoryModule, tracker, transactionParameters, accessoryParameters, processParameters, listener, null);
    }

    /**
     * Allows only an offline POS refund that references an earlier transaction; any other request
     * throws before a process is built.
     */
    public StartableTransactionProcess createOfflineAmendmentProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {

        if (!TransactionWorkflowType.POS.equals(transactionParameters.getWorkflow())) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    String.format("Cannot create an offline amendment process for workflow %s. The workflow can only be POS.",
                            transactionParameters.getWorkflow())));
        }

        if (!TransactionParameters.Type.REFUND.equals(transactionParameters.getParametersType())) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    String.format("Cannot create an offline amendment process with parameters type %s. The parameters type can only be REFUND.",
                            transactionParameters.getParametersType())));
        }

        // Rejects a null or zero-length identifier. Because only the length is checked, an
        // identifier made only of spaces passes.
        if (transactionParameters.getReferencedTransactionIdentifier() == null || transactionParameters.getReferencedTransactionIdentifier().length() == 0) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID,
                    "Standalone refunds are not supported for offline transactions. You need to pass a referenced transaction ID."));
        }

        return new RefundTransactionProcess(provider, TransactionMode.OFFLINE, tracker, transactionParameters, listener);
    }
}
