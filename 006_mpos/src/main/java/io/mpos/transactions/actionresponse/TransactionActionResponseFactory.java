package io.mpos.transactions.actionresponse;

import android.graphics.Bitmap;
import io.mpos.paymentdetails.ApplicationInformation;

/**
 * Builds the response a transaction expects for each kind of action. Each method matches one
 * action type, named in its own doc. The credit/debit and DCC choices are each split into two
 * argument-less methods, one per option.
 */
public interface TransactionActionResponseFactory {

    /**
     * Creates a {@link TransactionActionResponse} for the {@link SignatureVerificationAction}.
     *
     * @param signatureOnScreen The signature image taken from screen.
     * @param signatureApproved Depending if the signature information was approved by the shopper or not.
     * @return The response for signature action.
     */
    TransactionActionResponse createResponseForSignatureAction(byte[] signatureOnScreen, boolean signatureApproved);

    TransactionActionResponse createResponseForSignatureAction(Bitmap signatureOnScreen, boolean signatureApproved);

    /**
     * Creates a {@link TransactionActionResponse} for the {@link SignatureOnReceiptAction}.
     *
     * @return Response for signature on receipt.
     */
    TransactionActionResponse createResponseForSignatureOnReceiptAction();

    /**
     * Creates a {@link TransactionActionResponse} for a {@link IdentificationAction}.
     *
     * @param identificationApproved The choice of the shopper.
     * @return The response for identification action.
     */
    TransactionActionResponse createResponseForIdentificationAction(boolean identificationApproved);

    /**
     * Creates a {@link TransactionActionResponse} for the {@link ApplicationSelectionAction}.
     *
     * @param selectedApplication The {@link ApplicationInformation} that the shopper selected.
     * @return Response for selected application information.
     */
    TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation selectedApplication);

    /**
     * Creates a {@link TransactionActionResponse} for the {@link CreditDebitSelectionAction}.
     *
     * @return Response for credit selection.
     */
    TransactionActionResponse createResponseForCreditDebitSelectionWithCredit();

    /**
     * Creates a {@link TransactionActionResponse} for the {@link CreditDebitSelectionAction}.
     *
     * @return The response for debit selection.
     */
    TransactionActionResponse createResponseForCreditDebitSelectionWithDebit();

    /**
     * Creates a {@link TransactionActionResponse} for the {@link DccSelectionAction}.
     *
     * @return The response for the DCC selection logic.
     */
    TransactionActionResponse createResponseForDccSelectionOriginal();

    /**
     * Creates a TransactionActionResponse for the DccSelectionAction choosing the converted
     * option. This is the counterpart of createResponseForDccSelectionOriginal.
     */
    TransactionActionResponse createResponseForDccSelectionConverted();

}
