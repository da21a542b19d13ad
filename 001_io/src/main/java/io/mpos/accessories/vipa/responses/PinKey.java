/*
 * Maps key codes from PIN entry to keys: 0x1B is cancel, 0x0D is enter and 0x08 is backspace.
 * fromCode returns UNKNOWN for any other byte.
 */
package io.mpos.accessories.vipa.responses;

public enum PinKey {

    UNKNOWN((byte) 0xFF),
    CANCEL((byte) 0x1B),
    ENTER((byte) 0x0D),
    BACKSPACE((byte) 0x08);

    private byte code;

    PinKey(byte code) {
        this.code = code;
    }

    public static PinKey fromCode(byte code) {
        PinKey[] values = PinKey.values().clone();
        for (PinKey value : values) {
            if (value.code == code) return value;
        }

        return UNKNOWN;
    }
}
