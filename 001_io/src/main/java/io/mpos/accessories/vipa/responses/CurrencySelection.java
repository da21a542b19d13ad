/*
 * Names the outcomes of a currency choice: original currency picked, converted currency picked,
 * timeout, or user abort. fromCode returns the constant whose code matches and throws
 * IllegalArgumentException for any other code, such as 0.
 */
package io.mpos.accessories.vipa.responses;

public enum CurrencySelection {

    ORIGINAL_SELECTED(1),
    CONVERSION_SELECTED(2),
    TIMEOUT_OCCURRED(-1),
    USER_ABORTED(-2);

    private int code;

    public static CurrencySelection[] allValues() {
        return values().clone();
    }

    CurrencySelection(int code) {
        this.code = code;
    }

    public static CurrencySelection fromCode(int code) {
        CurrencySelection[] values = allValues();
        for (CurrencySelection value : values) {
            if (value.code == code) return value;
        }

        throw new IllegalArgumentException();
    }
}
