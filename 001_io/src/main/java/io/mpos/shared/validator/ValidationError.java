/*
 * Holds one validation failure as a text and an integer code. Instances come only from create,
 * because the constructor is private. Equality and hashing use both fields, and a null text equals
 * only another null text.
 */
package io.mpos.shared.validator;

public class ValidationError {

    private String errorInfo;
    private int errorCode;

    private ValidationError() {
    }

    /**
     * This is the only way to build an instance from outside the class. The setters can still
     * change both fields later, and that also changes the results of equals and hashCode.
     */
    public static ValidationError create(String info, int errorCode) {
        ValidationError validationError = new ValidationError();
        validationError.errorInfo = info;
        validationError.errorCode = errorCode;
        return validationError;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValidationError that = (ValidationError) o;

        if (errorCode != that.errorCode) return false;
        return errorInfo != null ? errorInfo.equals(that.errorInfo) : that.errorInfo == null;

    }

    @Override
    public int hashCode() {
        // A null text hashes as 0 before the code is mixed in; for example, a null text with code
        // 5 gives 31*0+5 = 5.
        int result = errorInfo != null ? errorInfo.hashCode() : 0;
        result = 31 * result + errorCode;
        return result;
    }

    @Override
    public String toString() {
        return "ValidationError{" +
                "errorInfo='" + errorInfo + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
