/*
 * Builds the response objects a caller hands back when a transaction asks for an action: signature
 * capture, customer identification, application selection, credit or debit choice, and DCC choice.
 * The factory holds no fields, and each method returns a new instance whose content is fixed by
 * the method and its arguments.
 */
package io.mpos.shared.transactions.actionresponse;

import android.graphics.Bitmap;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;

public class DefaultTransactionActionResponseDataFactory implements TransactionActionResponseFactory {


    @Override
    public TransactionActionResponse createResponseForSignatureAction(byte[] signature, boolean verified) {
        // With onReceipt false, the response constructor applies its rule: a null signature
        // together with verified true throws IllegalArgumentException.
        return new TransactionActionCustomerSignatureResponse(signature, verified, false);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureAction(Bitmap signature, boolean verified) {
        // The Bitmap is turned into bytes through DisplayLineHelper.toByteArray, so both signature
        // overloads end in the same byte-array response.
        byte[] signatureByteArray = DisplayLineHelper.toByteArray(signature);
        return new TransactionActionCustomerSignatureResponse(signatureByteArray, verified, false);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureOnReceiptAction() {
        // No signature is captured here. Because onReceipt is true, the constructor skips its null
        // check and stores null, and the response is still marked verified.
        return new TransactionActionCustomerSignatureResponse(null, true, true);
    }

    @Override
    public TransactionActionResponse createResponseForIdentificationAction(boolean verified) {
        return new TransactionActionCustomerIdentificationResponse(verified);
    }

    @Override
    public TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationInformation) {
        return new TransactionActionApplicationSelectionResponse(applicationInformation);
    }

    @Override
    public TransactionActionResponse createResponseForCreditDebitSelectionWithCredit() {
        // Credit and debit selection differ only in the Type constant they pass, as do the two DCC
        // methods with their Selected constant.
        return new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.CREDIT);
    }

    @Override
    public TransactionActionResponse createResponseForCreditDebitSelectionWithDebit() {
        return new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.DEBIT);
    }

    @Override
    public TransactionActionResponse createResponseForDccSelectionOriginal() {
        return new TransactionActionDccSelectionResponse(TransactionActionDccSelectionResponse.Selected.ORIGINAL);
    }

    @Override
    public TransactionActionResponse createResponseForDccSelectionConverted() {
        return new TransactionActionDccSelectionResponse(TransactionActionDccSelectionResponse.Selected.CONVERTED);
    }
}
