package io.mpos.errors;

/**
 * An error reported by the SDK: its type and source, a localized info text, a developer info and
 * the exception behind it, where there is one.
 */
public interface MposError {

	ErrorSource getErrorSource();

	ErrorType getErrorType();

	String getInfo();

	String getDeveloperInfo();

	Exception getException();

	boolean isSdkError();
}
