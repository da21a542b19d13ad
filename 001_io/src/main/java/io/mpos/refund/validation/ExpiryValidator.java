/*
 * Rejects magnetic-stripe cards whose expiry, read from masked track 2 data, is not after the
 * current month. Parsing goes in stages: the track must be present, an expiry must be found, and
 * it must split into month and year. Each missing stage stops with its own error code before any
 * date arithmetic is done.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

import java.util.Calendar;

public final class ExpiryValidator implements Validator {

    private final String track2Data;

    public ExpiryValidator(String track2Data) {
        this.track2Data = track2Data;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        if (track2Data == null) {
            context.addError(ValidationError.create("Masked track2 not present", PaymentErrorCode.INFORMATION_TRACK2_DATA_NOT_PRESENT.getCode()));
            return false;
        }

        String expiryDate;
        if ((expiryDate = CardHelper.parseExpiryDateFromTrack2(track2Data)) == null) {
            context.addError(ValidationError.create("Expiry not present", PaymentErrorCode.EXPIRY_NOT_PRESENT.getCode()));
            return false;
        }

        String expiryMonthString = CardHelper.expiryMonthFromExpiryDate(expiryDate);
        String expiryYearString = CardHelper.expiryYearFromExpiryDate(expiryDate);

        if (expiryMonthString == null || expiryYearString == null) {
            context.addError(ValidationError.create("Expiry year/month not present", PaymentErrorCode.EXPIRY_INVALID.getCode()));
            return false;
        }

        // Integer.valueOf throws NumberFormatException on non-digit text; only null parts are
        // caught above.
        int expiryMonth = Integer.valueOf(expiryMonthString);
        int expiryYear = Integer.valueOf(expiryYearString);
        Calendar now = Calendar.getInstance();
        // zero-based month, so a card stays valid through its expiry month
        int currentMonth = now.get(Calendar.MONTH);
        // Only the last two digits of the year are kept, so they compare directly with the
        // two-digit year taken from the track.
        int currentYear = (now.get(Calendar.YEAR) % 100);
        boolean validExpiryDate;

        // Example: an expiry month of 5 in the current year. During the fifth calendar month
        // Calendar.MONTH is 4, so 5 > 4 passes; during the sixth month it is 5, and the card
        // fails.
        if (!(validExpiryDate = expiryYear > currentYear || (expiryYear == currentYear && expiryMonth > currentMonth))) {
            context.addError(ValidationError.create("Expiry invalid", PaymentErrorCode.EXPIRY_INVALID.getCode()));
        }

        return validExpiryDate;
    }
}
