/*
 * Builds the SDK's error object from an ErrorType, taking the source from the type and a one-line
 * localized message. The other constructors or add attach optional developer text and an
 * exception, and toString joins whichever parts are set.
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
    private Exception mException = null;

    public DefaultMposError(final ErrorType errorType) {
        this.mErrorType = errorType;
        this.mErrorSource = errorType.getErrorSource();
        try {
            // Asks for the type's text centered at width 40 for the provider's current locale and
            // keeps only the first line; any lookup failure is logged and leaves mInfo null.
            String[] desc = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, 40,
                    mErrorType.getKey());
            if (desc != null && desc.length > 0) {
                // trim the info, otherwise it'd contain the leading and trailing whitespaces of the centered line
                mInfo = desc[0].trim();
            }
        } catch (Exception ex) {
            Log.w("MposError", "No suitable localization found for key: " + mErrorType.getKey());
        }

    }

    public DefaultMposError(final ErrorType errorType, final String developerInfo) {
        this(errorType);
        this.mDeveloperInfo = developerInfo;
    }

	public DefaultMposError(Exception exception) {
		// Uses INTERNAL_INCONSISTENCY with the exception's localized message as developer info; a
		// null exception throws NullPointerException here.
		this(ErrorType.INTERNAL_INCONSISTENCY, exception.getLocalizedMessage());
		this.mException = exception;
	}

	public DefaultMposError add(Exception exception) {
		// Replaces any exception set earlier and returns this so the call can be chained after the
		// constructor.
		this.mException = exception;
		return this;
	}

    @Override
    public ErrorSource getErrorSource() {
        return mErrorSource;
    }

    @Override
    public ErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        // Trims like the constructor does, so set and looked-up messages have the same form.
        this.mInfo = info != null ? info.trim() : null;
    }

    @Override
    public String getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public boolean isSdkError() {
        return true;
    }

    @Override
    public String toString() {
        // Gives for example TYPE(SOURCE), info='...', leaving out each of info, developer info and
        // exception that is null.
        StringBuilder sb = new StringBuilder();
        sb.append(mErrorType);
        sb.append("(")
        .append(mErrorSource)
        .append(")");

        if(mInfo != null) {
            sb.append(", info='").append(mInfo).append('\'');
        }

        if(mDeveloperInfo != null) {
            sb.append(", developerInfo='")
                    .append(mDeveloperInfo).append('\'');
        }

        if(mException != null) {
            sb.append(", exception='").append(mException.getLocalizedMessage()).append('\'');
        }

        return sb.toString();
    }
}
