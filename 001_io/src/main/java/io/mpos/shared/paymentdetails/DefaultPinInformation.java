/*
 * Pairs a PIN entry status with a digit count, with no setters, and turns any PinInformation into
 * centered, localized display lines. The static constructPINEntryText maps each status to a
 * LocalizationPrompt and passes the digit mask along for the prompts that show progress. equals
 * and hashCode compare status and digit count, so two instances with the same values count as
 * equal.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;

import java.util.Locale;

public class DefaultPinInformation implements PinInformation {
    PinInformationStatus mPinInformationStatus;
    int mDigits;

    public DefaultPinInformation(PinInformationStatus pinInformationStatus, int digits) {
        mPinInformationStatus = pinInformationStatus;
        mDigits = digits;
    }

    @Override
    public PinInformationStatus getStates() {
        return mPinInformationStatus;
    }

    @Override
    public int getDigits() {
        return mDigits;
    }

    /**
     * Returns null when the status matches none of the cases. A null status throws
     * NullPointerException from the switch.
     */
    public static String[] constructPINEntryText(PinInformation pinInformation, int width, Locale locale) {
        String [] textToDisplay = null;

        String digitMask = "";
        // The mask is built only for a positive count, so zero digits passes an empty string to
        // the prompts that take one.
        if (pinInformation.getDigits() > 0) {
            digitMask = Helper.fillStringWithCharacter(pinInformation.getDigits(), "*");
        }

        switch (pinInformation.getStates()) {
            // COMPLETED is the only case that does not pass the digit mask to its prompt.
            case COMPLETED:
                textToDisplay = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_OK);
                break;
            case INCORRECT:
                textToDisplay = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_INCORRECT, digitMask);
                break;
            case UPDATED:
                textToDisplay = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_STATUS, digitMask);
                break;
            case LAST_TRY:
                textToDisplay = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_LAST_TRY, digitMask);
                break;
            // STARTED uses the same PIN_STATUS prompt as UPDATED, so both render the same text for
            // the same digit count.
            case STARTED:
                textToDisplay = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, width, LocalizationPrompt.PIN_STATUS, digitMask);
                break;
        }

        return textToDisplay;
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

        if (mDigits != that.mDigits) return false;
        // The status is compared by reference, which is correct for enum constants.
        if (mPinInformationStatus != that.mPinInformationStatus) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal objects always hash alike.
        int result = mPinInformationStatus != null ? mPinInformationStatus.hashCode() : 0;
        result = 31 * result + mDigits;
        return result;
    }
}
