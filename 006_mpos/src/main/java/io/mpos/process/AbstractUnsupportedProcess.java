/*
 * Base for processes that do not support the interactive card-payment callbacks. Each of the eight
 * continue methods throws MposRuntimeException with PARAMETER_INVALID, so calling one on such a
 * process fails at once instead of being silently ignored. Subclasses override only what they
 * support. They also inherit valuesEqual, a null-tolerant equality check that their listener
 * callbacks use to match results to their own session or transaction.
 */
package io.mpos.process;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactionprovider.StartableTransactionProcess;

public abstract class AbstractUnsupportedProcess implements StartableTransactionProcess {

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() should not be called in this process.");
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean onReceipt) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in this process.");
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean customerIdentityVerified) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() should not be called in this process.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation application) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() should not be called in this process.");
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithCredit() should not be called in this process.");
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithDebit() should not be called in this process.");
    }

    @Override
    public void continueDccSelectionWithOriginalAmount() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueDccSelectionWithOriginal() should not be called in this process.");
    }

    @Override
    public void continueDccSelectionWithConvertedAmount() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueDccSelectionWithConverted() should not be called in this process.");
    }

    /**
     * Returns true when both are null and false when exactly one is null; otherwise it defers to
     * a.equals(b). For example, (null, null) gives true and ("x", null) gives false. Because both
     * null cases return first, equals is never invoked on a null receiver.
     */
    public boolean valuesEqual(Object a, Object b) {
        boolean bothNull = a == null && b == null;
        boolean someNull = a == null || b == null;

        if(bothNull) {
            return true;
        }

        if(someNull) {
            return false;
        }

        return a.equals(b);
    }

}
