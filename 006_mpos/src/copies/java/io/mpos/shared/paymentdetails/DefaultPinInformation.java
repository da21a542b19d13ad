package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;

import java.util.Locale;

/**
 * Reports the state of PIN entry as a status plus a count of digits entered so far.
 * constructPINEntryText turns such a status into centered, localized display lines, and the digit
 * count is shown as a filler string.
 */
public class DefaultPinInformation implements PinInformation {
    PinInformationStatus mPinInformationStatus;
    int mDigits;

    public DefaultPinInformation(final PinInformationStatus pinInformationStatus, final int digits) {
        mPinInformationStatus = pinInformationStatus;
        mDigits = digits;
    }

    @Override
    public PinInformationStatus getStatus() {
        return mPinInformationStatus;
    }

    @Override
    public int getDigits() {
        return mDigits;
    }

    /**
     * Builds its text from the interface getters, so it works for any PinInformation, not only
     * this class. The lines come from LocalizationServer, sized to lineWidth and the given locale.
     */
    public static String[] constructPINEntryText(final PinInformation pinInformation, final int lineWidth, final Locale locale) {
        String digitString = "";
        // With zero or a negative digit count the argument stays an empty string. Otherwise the
        // count and "*" are passed to Helper.fillStringWithCharacter.
        if (pinInformation.getDigits() > 0) {
            digitString = Helper.fillStringWithCharacter(pinInformation.getDigits(), "*");
        }

        LocalizationPrompt statusMessage = null;
        // STARTED and UPDATED both show the same PIN_STATUS prompt. A status not listed here
        // leaves statusMessage null, and that null is handed to the builder as it is.
        switch (pinInformation.getStatus()) {
            case STARTED:
                statusMessage = LocalizationPrompt.PIN_STATUS;
                break;
            case UPDATED:
                statusMessage = LocalizationPrompt.PIN_STATUS;
                break;
            case COMPLETED:
                statusMessage = LocalizationPrompt.PIN_OK;
                break;
            case INCORRECT:
                statusMessage = LocalizationPrompt.PIN_INCORRECT;
                break;
            case LAST_TRY:
                statusMessage = LocalizationPrompt.PIN_LAST_TRY;
                break;
        }

        return LocalizationServer.getInstance().getCenteredLocalizationArray(
                new LocalizationPromptParameters.Builder(statusMessage)
                        .locale(locale)
                        .lineWidth(lineWidth)
                        .arguments(digitString)
                        .build()
        );
    }

    @Override
    public String toString() {
        return "DefaultPinInformation{" +
                "mPinInformationStatus=" + mPinInformationStatus +
                ", mDigits=" + mDigits +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultPinInformation that = (DefaultPinInformation) o;

        // Two instances are equal only when both the digit count and the status match. The status
        // is compared by identity, which works for enum constants.
        if (mDigits != that.mDigits) return false;
        return mPinInformationStatus == that.mPinInformationStatus;
    }

    @Override
    public int hashCode() {
        // With a null status and 4 digits the result is 31 * 0 + 4 = 4.
        int result = mPinInformationStatus != null ? mPinInformationStatus.hashCode() : 0;
        result = 31 * result + mDigits;
        return result;
    }
}
