/*
 * Maps a card state byte from the terminal to a named state. fromCode scans every constant, so
 * 0xFF and any byte without a match both map to UNKNOWN.
 */
package io.mpos.accessories.vipa.responses;

public enum CardState {

    UNKNOWN((byte) 0xFF),
    POWERED_ON((byte) 0x01),
    WAITING_FOR_PIN((byte) 0x02),
    WAITING_FOR_APPLICATION_SELECTION((byte) 0x03);

    private byte code;

    CardState(byte code) {
        this.code = code;
    }

    public static CardState fromCode(byte code) {
        CardState[] values = CardState.values().clone();
        for (CardState value : values) {
            if (value.code == code) return value;
        }

        return UNKNOWN;
    }
}
