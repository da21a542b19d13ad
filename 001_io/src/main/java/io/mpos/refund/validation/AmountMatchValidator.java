/*
 * Checks that the amount held by a transaction equals the amount authorized recorded in the chip's
 * TLV data. A coded error goes into the shared context when the tag is missing or the values
 * differ. The tag's BCD value is decoded to a whole number and scaled by the transaction
 * currency's exponent before the comparison.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public final class AmountMatchValidator implements Validator {

    private final BigDecimal amount;
    private final Currency currency;
    private final TlvObject[] iccData;

    public AmountMatchValidator(BigDecimal amount, Currency currency, TlvObject[] iccData) {
        this.amount = amount;
        this.currency = currency;
        this.iccData = iccData;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        PrimitiveTlv amountTlv;
        // Only the first primitive item with this tag is used; any later duplicate in the array is
        // ignored.
        if ((amountTlv = TLVHelper.findFirstPrimitiveItemInArray(TagAmountAuthorized.TAG_BYTES, iccData)) == null) {
            context.addError(ValidationError.create("Amount not present in ICC data", PaymentErrorCode.AMOUNT_NOT_PRESENT.getCode()));
            return false;
        }
        // BCD decoding gives an unscaled integer; for example, value bytes 00 00 00 00 12 50
        // decode to 1250.
        long amountDecoded = EnDecodeHelper.decodeBCD(amountTlv.getValue());
        CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency);
        // With an exponent of 2 the example becomes 12.50. The scale comes from the transaction
        // currency, not from the card data.
        BigDecimal iccAmount = BigDecimal.valueOf(amountDecoded, currencyWrapper.getExponent());

        boolean amountValid;
        // compareTo ignores scale, so 12.5 and 12.50 match here, where BigDecimal.equals would
        // report a mismatch.
        if (!(amountValid = amount.compareTo(iccAmount) == 0)) {
            context.addError(ValidationError.create("Amount mismatch with ICC data", PaymentErrorCode.AMOUNT_MISMATCH.getCode()));
        }

        return amountValid;
    }
}
