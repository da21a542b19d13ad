/*
 * Holds a PIN entry status and entered-digit count, and turns any PinInformation into centered,
 * localized display lines whose prompt follows the status and whose argument is the masked digits.
 * Equality and hashing use both fields.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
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
     * Returns LocalizationServer's centered array, wrapped to maxLineWidth in the given locale.
     * The digits argument comes from Helper.fillStringWithCharacter with the count and "*" only
     * when the count is above zero; otherwise it is the empty string.
     */
    public static String[] constructPINEntryText(PinInformation pinInformation, int maxLineWidth, Locale locale) {
        String digits = "";

        if (pinInformation.getDigits() > 0) {
            digits = Helper.fillStringWithCharacter(pinInformation.getDigits(), "*");
        }

        LocalizationPrompt prompt = null;

        // STARTED and UPDATED share the PIN_STATUS prompt; a status with no case here leaves
        // prompt null when it reaches the builder.
        switch (pinInformation.getStates()) {
            case COMPLETED:
                prompt = LocalizationPrompt.PIN_OK;
                break;
            case INCORRECT:
                prompt = LocalizationPrompt.PIN_INCORRECT;
                break;
            case UPDATED:
                prompt = LocalizationPrompt.PIN_STATUS;
                break;
            case LAST_TRY:
                prompt = LocalizationPrompt.PIN_LAST_TRY;
                break;
            case STARTED:
                prompt = LocalizationPrompt.PIN_STATUS;
                break;
        }

        return LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt)
                .locale(locale).lineWidth(maxLineWidth).arguments(digits).build());
    }


    @Override
    public String toString() {
        return "DefaultPinInformation{" +
                "mPinInformationStatus=" + mPinInformationStatus +
                ", mDigits=" + mDigits +
                '}';
    }

    /**
     * The classes must match exactly, so a subclass instance never equals a plain
     * DefaultPinInformation; the status is compared by identity, which is enough for enum
     * constants.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultPinInformation that = (DefaultPinInformation) o;

        if (mDigits != that.mDigits) return false;
        return mPinInformationStatus == that.mPinInformationStatus;
    }

    /**
     * Uses the same two fields as equals so equal objects hash alike; a null status contributes 0.
     */
    @Override
    public int hashCode() {
        int result = mPinInformationStatus != null ? mPinInformationStatus.hashCode() : 0;
        result = 31 * result + mDigits;
        return result;
    }
}
