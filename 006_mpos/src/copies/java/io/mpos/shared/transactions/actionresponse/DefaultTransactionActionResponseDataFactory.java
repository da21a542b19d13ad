/*
 * Implements TransactionActionResponseFactory by turning each method into a new response object,
 * so every call returns a fresh instance. The credit/debit pair and the DCC selection pair each
 * differ only in the enum constant passed to the same response type.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;

public class DefaultTransactionActionResponseDataFactory implements TransactionActionResponseFactory {

    @Override
    public TransactionActionResponse createResponseForSignatureAction(byte[] data, boolean success) {
        // Passes the captured data and success flag through with the third flag false. The
        // on-receipt variant below instead passes null data, success true and the third flag true.
        return new TransactionActionCustomerSignatureResponse(data, success, false);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureOnReceiptAction() {
        return new TransactionActionCustomerSignatureResponse(null, true, true);
    }

    @Override
    public TransactionActionResponse createResponseForIdentificationAction(boolean identified) {
        return new TransactionActionCustomerIdentificationResponse(identified);
    }

    @Override
    public TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationInformation) {
        return new TransactionActionApplicationSelectionResponse(applicationInformation);
    }

    @Override
    public TransactionActionResponse createResponseForCreditDebitSelectionWithCredit() {
        return new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.CREDIT);
    }

    @Override
    public TransactionActionResponse createResponseForCreditDebitSelectionWithDebit() {
        return new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.DEBIT);
    }

    @Override
    public TransactionActionResponse createResponseForDccSelectionOriginal() {
        // ORIGINAL and CONVERTED record which amount was chosen in the DCC selection.
        return new TransactionActionDccSelectionResponse(TransactionActionDccSelectionResponse.Selected.ORIGINAL);
    }

    @Override
    public TransactionActionResponse createResponseForDccSelectionConverted() {
        return new TransactionActionDccSelectionResponse(TransactionActionDccSelectionResponse.Selected.CONVERTED);
    }

}
