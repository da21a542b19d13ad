/*
 * Declares the factory for TransactionActionResponse objects, with one method per kind of action
 * answer: signature or its abort, signature on receipt, identification, application selection, and
 * credit or debit selection, each side with its own method.
 */
package io.mpos.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;

public interface TransactionActionResponseFactory {

    TransactionActionResponse createResponseForSignatureAction(byte[] signature, boolean isAborted);
    TransactionActionResponse createResponseForSignatureOnReceiptAction();
    TransactionActionResponse createResponseForIdentificationAction(boolean cancelled);
    TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationInformation);
    TransactionActionResponse createResponseForCreditDebitSelectionWithCredit();
    TransactionActionResponse createResponseForCreditDebitSelectionWithDebit();

}
