/*
 * Unchecked carrier of an MposError; the ErrorType constructors first wrap the type, and any
 * developer info, in a DefaultMposError.
 */
package io.mpos.errors;

import io.mpos.shared.errors.DefaultMposError;

/**
 * Unchecked exception that carries an {@link MposError}.
 */
public class MposRuntimeException extends RuntimeException {

	private final MposError mError;

	public MposRuntimeException(MposError pError) {
		// A null error gives a null message and a null cause instead of failing.
		super(pError == null ? null : pError.toString(), pError == null ? null : pError.getException());
		mError = pError;
	}

	public MposRuntimeException(ErrorType pErrorType) {
		this(new DefaultMposError(pErrorType));
	}

	public MposRuntimeException(ErrorType pErrorType, String pDeveloperInfo) {
		this(new DefaultMposError(pErrorType, pDeveloperInfo));
	}

	public MposError getError() {
		return mError;
	}
}
