/*
 * Builds SDK errors. The error type fixes the source, and the main constructor looks up a short
 * localized message for the type's key using the provider's static locale. Developer info and an
 * exception can be given through the other constructors or attached later with add. isSdkError is
 * true for every instance.
 */
package io.mpos.shared.errors;

import io.mpos.errors.ErrorSource;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;

public final class DefaultMposError implements MposError {

    private final ErrorType mErrorType;

    private ErrorSource mErrorSource = ErrorSource.UNKNOWN;
    private String mInfo = null;
    private String mDeveloperInfo = null;
    private Exception mException;

    public DefaultMposError(ErrorType pErrorType) {
        mErrorType = pErrorType;
        mErrorSource = mErrorType.getErrorSource();
        try {
            // Centers the text to the default system display size, then keeps only the first line,
            // trimmed.
            String[] errorInfo = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, mErrorType.getKey());
            if (errorInfo != null && errorInfo.length > 0) {
                mInfo = errorInfo[0].trim();
            }
        } catch (Exception e) {
            // mInfo stays null
            Log.w("MposError", "No suitable localization found for key: " + mErrorType.getKey());
        }
    }

    public DefaultMposError(ErrorType pErrorType, String pDeveloperInfo) {
        this(pErrorType);
        mDeveloperInfo = pDeveloperInfo;
    }

    /**
     * Create a {@link DefaultMposError} from the exception.
     * <p/>
     * The {@link ErrorType} is set to {@link ErrorType#INTERNAL_INCONSISTENCY}. The
     * {@link #mDeveloperInfo} is set from {@link Exception#getLocalizedMessage()}
     */
    public DefaultMposError(Exception pException) {
        // pException must not be null, since its message is read while delegating and a null
        // reference throws NullPointerException.
        this(ErrorType.INTERNAL_INCONSISTENCY, pException.getLocalizedMessage());
        mException = pException;
    }

    public final DefaultMposError add(Exception pException) {
        // Replaces any exception set earlier and returns this, so the call can be chained right
        // after construction.
        mException = pException;
        return this;
    }

    @Override
    public final ErrorSource getErrorSource() {
        return mErrorSource;
    }

    @Override
    public final ErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public final String getInfo() {
        return mInfo;
    }

    public final void setInfo(String pInfo) {
        // Trims like the constructor does, and null clears the message.
        mInfo = pInfo == null ? null : pInfo.trim();
    }

    @Override
    public final String getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public final Exception getException() {
        return mException;
    }

    @Override
    public final boolean isSdkError() {
        return true;
    }


    @Override
    public final String toString() {
        // Produces TYPE(SOURCE), then the info, developerInfo and exception-message parts, each
        // only when it is non-null.
        StringBuilder sb = new StringBuilder();
        sb.append(mErrorType);
        sb.append("(");
        sb.append(mErrorSource);
        sb.append(")");
        if (mInfo != null) {
            sb.append(", info='").append(mInfo).append('\'');
        }
        if (mDeveloperInfo != null) {
            sb.append(", developerInfo='").append(mDeveloperInfo).append('\'');
        }
        if (mException != null) {
            sb.append(", exception='").append(mException.getLocalizedMessage()).append('\'');
        }

        return sb.toString();
    }
}
