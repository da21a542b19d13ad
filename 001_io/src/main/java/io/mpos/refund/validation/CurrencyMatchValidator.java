/*
 * Confirms that the transaction currency code in the chip's TLV data names the same currency the
 * transaction carries. A coded error goes into the context when the tag is absent or the two codes
 * differ, and both sides are compared as plain numbers.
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
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;

public final class CurrencyMatchValidator implements Validator {

    private final Currency currency;
    private final TlvObject[] iccData;

    public CurrencyMatchValidator(Currency currency, TlvObject[] iccData) {
        this.currency = currency;
        this.iccData = iccData;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        PrimitiveTlv currencyTlv;
        // The first primitive item with this tag wins; later duplicates are not looked at.
        if ((currencyTlv = TLVHelper.findFirstPrimitiveItemInArray(TagTransactionCurrencyCode.TAG_BYTES, iccData)) == null) {
            context.addError(ValidationError.create("Currency code not present in the ICC data", PaymentErrorCode.CURRENCY_NOT_PRESENT.getCode()));
            return false;
        }

        CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency);
        // The BCD digits read as a decimal number, so value bytes 01 23 give 123, which is then
        // compared with the currency's ISO numeric code.
        long currencyDecoded = EnDecodeHelper.decodeBCD(currencyTlv.getValue());

        long currencyIso = currencyWrapper.getIsoNumber();
        boolean currencyValid;

        // The assignment inside the condition keeps the result, so the same value decides both the
        // error and the return.
        if (!(currencyValid = currencyIso == currencyDecoded)) {
            context.addError(ValidationError.create("Currency mismatch with the ICC data", PaymentErrorCode.CURRENCY_MISMATCH.getCode()));
        }

        return currencyValid;
    }
}
