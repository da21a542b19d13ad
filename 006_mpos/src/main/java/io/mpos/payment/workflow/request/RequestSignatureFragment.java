/*
 * Collects the shopper's signature and records it on the payment details. The step sets the
 * transaction to awaiting signature and shows a prompt. After the prompt, it requests the
 * CUSTOMER_SIGNATURE action on a background task. The response is then checked: an unverified
 * signature completes with false, and a missing digital signature fails the step. A signature on
 * the receipt is marked ON_RECEIPT; otherwise the image is compressed and stored as DIGITAL, and
 * the step completes with true. Compression errors set an invalid-signature status code and fail
 * the step.
 */
package io.mpos.payment.workflow.request;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.transactions.callbacks.VerificationListener;
import io.mpos.platform.AbstractImageHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerSignatureResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.concurrent.Callable;

public class RequestSignatureFragment extends AbstractWorkflowStep {

    /**
     * Used only to compress digital signatures before they are stored.
     */
    private AbstractImageHelper imageHelper;
    private final VerificationListener callback;

    public RequestSignatureFragment(DefaultTransaction transaction, PaymentWorkflow workflow, AbstractImageHelper imageHelper, VerificationListener callback, TransactionResultAdapter resultAdapter) {
        super(transaction, workflow, resultAdapter);
        this.callback = callback;
        this.imageHelper = imageHelper;
    }

    @Override
    public void start() {
        requestSignature();
    }

    @Override
    public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
        handleSignatureResponse(action, response);
    }

    private void requestSignature() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        AbstractPaymentAccessory accessory = transaction.getAccessory();
        // With quick chip enabled and the card present, the prompt also asks for card removal.
        boolean isQuickChipCard = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();
        transaction.propagateStateChange(TransactionState.AWAITING_SIGNATURE);
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
            public void onPromptShown(Accessory accessory, LocalizationPrompt localizationPrompt) {
                requestCustomerSignature();
            }

            public void onPromptFailed(Accessory accessory, MposError MposError) {
                // If the prompt fails, no signature is requested and the step fails through the
                // base class.
                onFailure(MposError);
            }

            @Override
            public void onOperationFailure(Object baseObj, MposError error) {
                onPromptFailed((Accessory)baseObj, error);
            }

            @Override
            public void onOperationSuccess(Object baseObj, Object resultObj) {
                onPromptShown((Accessory)baseObj, (LocalizationPrompt)resultObj);
            }
        }, (isQuickChipCard ? LocalizationPrompt.REMOVE_CARD_WITH_SIGNATURE : LocalizationPrompt.PROVIDE_SIGNATURE));
    }

    private void requestCustomerSignature() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        // Task.callInBackground runs the action request on a background thread rather than on the
        // thread of the prompt callback.
        Task.callInBackground(new Callable() {
            public Void signatureRequest() {
                getTransactionProcessor().requestAction(TransactionAction.CUSTOMER_SIGNATURE, null);
                return null;
            } @Override
            public Object call() {
                // call delegates to signatureRequest. Its null result is not used by anything.
                return signatureRequest();
            }
        });
    }

    private void handleSignatureResponse(TransactionAction action, TransactionActionResponse response) {
        if (state == WorkflowStepState.ABORT) {
            return;
        }
        if (action != TransactionAction.CUSTOMER_SIGNATURE) {
            return;
        }

        if (!(response instanceof TransactionActionCustomerSignatureResponse)) {
            return;
        }
        TransactionActionCustomerSignatureResponse signatureResponse = (TransactionActionCustomerSignatureResponse) response;
        // An unverified signature is not an error; the step completes with false.
        if (!signatureResponse.isVerified()) {
            Log.d("RequestSignaturePaymentWorkflowFragment", "signature has not been verified");
            completeWithResult(false);
            return;
        } else if (!signatureResponse.isOnReceipt() && (signatureResponse.getSignature() == null || signatureResponse.getSignature().length == 0)) {
            Log.d("RequestSignaturePaymentWorkflowFragment", "signature is null or empty");
            onFailure(new DefaultMposError(ErrorType.TRANSACTION_ACTION_ERROR, "Signature is null or empty"));
            return;
        } else {
            DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
            // The signature type and data are set through a wrapper around the transaction's
            // payment details.
            PaymentDetailsSignatureWrapper wrappedPaymentDetails = new PaymentDetailsSignatureWrapper(paymentDetails);
            if (signatureResponse.isOnReceipt()) {
                wrappedPaymentDetails.setType(PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT);
            } else {
                byte[] compressedSignature = compressSignature(signatureResponse.getSignature());
                // Null means compressSignature has already failed the step, so returning here
                // avoids also reporting success.
                if (compressedSignature == null) {
                    return;
                }
                wrappedPaymentDetails.setType(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL);
                wrappedPaymentDetails.setSignature(compressedSignature);
            }
        }

        completeWithResult(true);
    }

    private byte[] compressSignature(byte[] signature) {
        byte[] compressedSignature = null;
        // The library's runtime exception and OutOfMemoryError from large images are both caught.
        // Each one marks ERROR_INVALID_CUSTOMER_SIGNATURE before failing the step.
        try {
            compressedSignature = imageHelper.compressImage(signature);
        } catch (MposRuntimeException mposRuntimeException) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_CUSTOMER_SIGNATURE);
            onFailure(mposRuntimeException.getError());
        } catch (OutOfMemoryError outOfMemoryError) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_CUSTOMER_SIGNATURE);
            Log.e("RequestSignaturePaymentWorkflowFragment", "Provided signature triggered an exception. " + outOfMemoryError.getMessage());
            onFailure(new DefaultMposError(ErrorType.TRANSACTION_ACTION_ERROR, "Provided signature triggered an exception. " + outOfMemoryError.getMessage()));
        } finally {
            // Because this return sits in finally, the method yields null after either caught
            // error. The caller uses that null to stop.
            return compressedSignature;
        }
    }

    /**
     * This method is public, so other code can also end the step. After ABORT, or with a null
     * callback, nothing is reported.
     */
    public void completeWithResult(boolean isVerified) {
        if (state == WorkflowStepState.ABORT) {
            return;
        }
        if (callback != null) {
            callback.success(isVerified);
        }
    }


}
