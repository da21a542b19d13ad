/*
 * Base for transaction processes that never wait on the customer. Each continuation call that an
 * interactive flow would answer throws MposRuntimeException with PARAMETER_INVALID and names the
 * method called. These calls are: signature on receipt or on screen, identity check, application
 * choice and credit or debit choice. Subclasses such as CaptureTransactionProcess supply starting,
 * details, aborting and listener handling.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactionprovider.StartableTransactionProcess;

public abstract class NonInteractiveTransactionProcess implements StartableTransactionProcess {
    
    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, 
                "Method continueWithCustomerSignatureOnReceipt() should not be called in this process.");
    }

    /**
     * Both signature overloads, raw bytes and Bitmap, are rejected alike, whatever fromDisplay
     * says.
     */
    @Override
    public void continueWithCustomerSignature(byte[] signatureImage, boolean fromDisplay) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, 
                "Method continueWithCustomerSignature() should not be called in this process.");
    }

    @Override
    public void continueWithCustomerSignature(Bitmap signatureImage, boolean fromDisplay) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, 
                "Method continueWithCustomerSignature() should not be called in this process.");
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, 
                "Method continueWithCustomerIdentityVerified() should not be called in this process.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation application) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, 
                "Method continueWithSelectedApplication() should not be called in this process.");
    }
    
    /**
     * Neither credit nor debit can be chosen, because these processes never ask the customer for
     * that choice.
     */
    @Override
    public void continueCreditDebitSelectionWithCredit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID,
                "Method continueCreditDebitSelectionWithCredit() should not be called in this process.");
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID,
                "Method continueCreditDebitSelectionWithDebit() should not be called in this process.");
    }

}
