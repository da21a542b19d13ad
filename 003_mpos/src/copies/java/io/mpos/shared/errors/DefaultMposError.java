package io.mpos.shared.errors;

import io.mpos.errors.ErrorSource;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;

/**
 * Default representation of mPOS errors within the mPOS SDK; {@link MposError} are mainly represented
 * by {@link ErrorType}, used to correctly identify an error condition, along with an attached
 * {@link ErrorSource} where the error originated.
 *
 */
public final class DefaultMposError implements MposError {

    private final ErrorType mErrorType;
    private ErrorSource mErrorSource = ErrorSource.UNKNOWN;
    private String mInfo = null;
    private String mDeveloperInfo = null;
    private Exception mException;

    /**
     * Initialize a new error with a given error type. The info string is taken from the
     * localization of the error type's key, if one is available.
     *
     * @param errorType - the type of error to initialize
     */
    public DefaultMposError(ErrorType errorType) {

        // Every constructor chains here, so errorType must be non-null and the source always comes
        // from the type; the UNKNOWN initializer is always overwritten.
        mErrorType = errorType;
        mErrorSource = mErrorType.getErrorSource();

        try
        {
            // Only the first returned line is kept, trimmed. Any failure while localizing leaves
            // info null and logs a warning instead of failing construction.
            String aTranslatedError[] = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.DefaultLocale, 40, mErrorType.getKey());
            if (aTranslatedError != null && aTranslatedError.length > 0) {
                mInfo = aTranslatedError[0].trim();
            }
        } catch (Exception e) {
            Log.w("MposError", "No suitable localization found for key: " + mErrorType.getKey());
        }
    }

    /**
     * Initialize a new error with a given error type and additional developer information.
     *
     * @param errorType - the type of error to initialize
     * @param developerInfo - the additional information for developers
     */
    public DefaultMposError(ErrorType errorType, String developerInfo) {
        this(errorType);

        mDeveloperInfo = developerInfo;
    }

    /**
     * Initialize a new error from an exception. Errors initialized by this constructor are
     * automatically categorized as internal inconsistencies.
     *
     * @param exception - the exception causing the error
     */
    public DefaultMposError(Exception exception) {
        // exception must be non-null. Its localized message becomes the developer info, e.g. an
        // exception with message "timeout" gives INTERNAL_INCONSISTENCY with developerInfo
        // 'timeout'.
        this(ErrorType.INTERNAL_INCONSISTENCY, exception.getLocalizedMessage());
        mException = exception;
    }

    /**
     * Associate an error with the exception by which it was caused, replacing any exception
     * associated before.
     *
     * @param exception - the exception causing the error
     * @return the current {@link MposError} instance with an updated exception
     */
    public DefaultMposError add(Exception exception) {
        // Returns this so the call can be chained after construction.
        mException = exception;
        return this;
    }

    /**
     * @see MposError#getErrorSource()
     *
     * @return the {@link ErrorSource}
     */
    @Override
    public ErrorSource getErrorSource() {
        return mErrorSource;
    }

    /**
     * @see MposError#getErrorType()
     *
     * @return the {@link ErrorType}
     */
    @Override
    public ErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * @see MposError#getInfo()
     *
     * @return the info string
     */
    @Override
    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String mInfo) {
        // Trimmed like the localized info; null stays null.
        this.mInfo = mInfo != null ? mInfo.trim() : null;
    }

    @Override
    public String getDeveloperInfo() {
        return mDeveloperInfo;
    }

    /**
     * @see MposError#getException()
     *
     * @return the exception associated with this error
     */
    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public boolean isSdkError() {
        // Always true for this class.
        return true;
    }

    /**
     * @see Object#toString()
     *
     * @return this error in rendered form
     */
    @Override
    public String toString() {

        // Renders as e.g. TYPE(SOURCE), info='...', developerInfo='...', exception='...'; each
        // part after the source appears only when non-null.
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
