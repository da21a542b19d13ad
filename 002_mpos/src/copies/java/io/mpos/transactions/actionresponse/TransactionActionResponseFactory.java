package io.mpos.transactions.actionresponse;

import android.graphics.Bitmap;

import io.mpos.paymentdetails.ApplicationInformation;

/**
 * Factory to create {@link TransactionActionResponse} objects
 */
public interface TransactionActionResponseFactory {

    /**
     * Creates a new {@link TransactionActionResponse} instance for a {@link TransactionSignatureAction}
     *
     * @param signatureData a byte array containing the signature data
     * @param isConfirmed   flag to indicate if the presented receipt was confirmed or declined
     * @return the instance of {@link TransactionActionResponse}
     */
    TransactionActionResponse createResponseForSignatureAction(byte[] signatureData, boolean isConfirmed);

    /**
     * Creates a new {@link TransactionActionResponse} instance for a {@link TransactionSignatureAction}
     *
     * @param signatureBitmap a bitmap containing the signature
     * @param isConfirmed     flag to indicate if the presented receipt was confirmed or declined
     * @return the instance of {@link TransactionActionResponse}
     */
    TransactionActionResponse createResponseForSignatureAction(Bitmap signatureBitmap, boolean isConfirmed);

    /**
     * Creates a new {@link TransactionActionResponse} instance for a {@link TransactionSignatureOnReceiptAction}
     *
     * @return the instance of {@link TransactionActionResponse}
     */
    TransactionActionResponse createResponseForSignatureOnReceiptAction();

    /**
     * Creates a new {@link TransactionActionResponse} instance for a {@link TransactionIdentificationAction}
     *
     * @param identificationAccepted a boolean value indicating if the identification has been accepted
     * @return the instance of {@link TransactionActionResponse}
     */
    TransactionActionResponse createResponseForIdentificationAction(boolean identificationAccepted);

    /**
     * Creates a new {@link TransactionActionResponse} instance for a {@link TransactionSelectApplicationAction}
     *
     * @param applicationInformation The selected ApplicationInformation
     * @return The TransactionActionResponse instance
     */
    TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationInformation);

    /**
     * Creates a new {@link TransactionActionResponse} instance for a {@link TransactionSelectCardFunctionAction} with CREDIT chosen
     *
     * @return The TransactionActionResponse instance
     */
    TransactionActionResponse createResponseForCreditDebitSelectionWithCredit();

    /**
     * Creates a new {@link TransactionActionResponse} instance for a {@link TransactionSelectCardFunctionAction} with DEBIT chosen
     *
     * @return The TransactionActionResponse instance
     */
    TransactionActionResponse createResponseForCreditDebitSelectionWithDebit();
}
