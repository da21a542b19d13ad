/*
 * Declares a factory that turns the answer to a transaction action into a
 * TransactionActionResponse: a signature as raw bytes or a Bitmap with a verified flag, a
 * signature on receipt, an identification result, or a chosen application.
 */
package io.mpos.transactions.actionresponse;

import android.graphics.Bitmap;

import io.mpos.paymentdetails.ApplicationInformation;

public interface TransactionActionResponseFactory {

    TransactionActionResponse createResponseForSignatureAction(byte[] signature, boolean isVerified);

    TransactionActionResponse createResponseForSignatureAction(Bitmap signature, boolean isVerified);

    TransactionActionResponse createResponseForSignatureOnReceiptAction();

    TransactionActionResponse createResponseForIdentificationAction(boolean idVerified);

    TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationInformation);

}
