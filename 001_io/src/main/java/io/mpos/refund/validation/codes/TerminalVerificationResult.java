/*
 * Decodes a five-byte terminal verification result into the set of flags that are on. Each
 * constant names one bit by a 1-based byte position and a single-bit mask. fromBytes tests every
 * constant against the byte at its position, collects the matches into an EnumSet, and logs and
 * returns that set.
 */
package io.mpos.refund.validation.codes;

import io.mpos.shared.helper.Log;

import java.util.EnumSet;

public enum TerminalVerificationResult {

    // Byte 1

    OFFLINE_DATA_AUTH_NOT_PERFORMED(1, 0x80),
    SDA_FAILED(1, 0x40),
    ICC_DATA_MISSING(1, 0x20),
    CARD_APPEARS_ON_TERMINAL_EXCEPTION_FILE(1, 0x10),
    DDA_FAILED(1, 0x08),
    CDA_FAILED(1, 0x04),
    RFU_1_BYTE_1(1, 0x02),
    RFU_2_BYTE_1(1, 0x01),

    // Byte 2

    CARD_AND_TERMINAL_HAVE_DIFFERENT_APPLICATION_VERSIONS(2, 0x80),
    EXPIRED_APPLICATION(2, 0x40),
    APPLICATION_NOT_YET_EFFECTIVE(2, 0x20),
    REQUESTED_SERVICE_NOT_ALLOWED_FOR_CARD_PRODUCT(2, 0x10),
    NEW_CARD(2, 0x08),
    RFU_1_BYTE_2(2, 0x04),
    RFU_2_BYTE_2(2, 0x02),
    RFU_3_BYTE_2(2, 0x01),

    // Byte 3

    CARDHOLDER_VERIFICATION_NOT_SUCCESSFUL(3, 0x80),
    UNRECOGNIZED_CVM(3, 0x40),
    PIN_TRY_LIMIT_EXCEEDED(3, 0x20),
    PIN_ENTRY_REQUIRED_BUT_PIN_PAD_NOT_PRESENT_OR_NOT_WORKING(3, 0x10),
    PIN_ENTRY_REQUIRED_PIN_PAD_PRESENT_BUT_PIN_NOT_ENTERED(3, 0x08),
    ONLINE_PIN_ENTERED(3, 0x04),
    RFU_1_BYTE_3(3, 0x02),
    RFU_2_BYTE_3(3, 0x01),

    // Byte 4

    TRANSACTION_EXCEEDS_FLOOR_LIMIT(4, 0x80),
    LOWER_CONSECUTIVE_OFFLINE_LIMIT_EXCEEDED(4, 0x40),
    UPPER_CONSECUTIVE_OFFLINE_LIMIT_EXCEEDED(4, 0x20),
    TRANSACTION_SELECTED_RANDOMLY_FOR_ONLINE_PROCESSING(4, 0x10),
    MERCHANT_FORCED_TRANSACTION_ONLINE(4, 0x08),
    RFU_1_BYTE_4(4, 0x04),
    RFU_2_BYTE_4(4, 0x02),
    RFU_3_BYTE_4(4, 0x01),

    // Byte 5

    DEFAULT_TDOL_USED(5, 0x80),
    ISSUER_AUTHENTICATION_FAILED(5, 0x40),
    SCRIPT_PROCESSING_FAILED_BEFORE_FINAL_GENERATE_AC(5, 0x20),
    SCRIPT_PROCESSING_FAILED_AFTER_FINAL_GENERATE_AC(5, 0x10),
    RFU_1_BYTE_5(5, 0x08),
    RFU_2_BYTE_5(5, 0x04),
    RFU_3_BYTE_5(5, 0x02),
    RFU_4_BYTE_5(5, 0x01);

    /**
     * Each constant has one bit within its byte. byteIndex runs from 1 to 5, one more than the
     * matching position in the input array.
     */
    private int bitMask;
    private int byteIndex;

    TerminalVerificationResult(final int byteIndex, final int bitMask) {
        this.byteIndex = byteIndex;
        this.bitMask = bitMask;
    }

    // Returns null unless exactly five TVR bytes are given
    public static EnumSet<TerminalVerificationResult> fromBytes(final byte[] tvrBytes) {
        if (tvrBytes != null && tvrBytes.length == 5) {
            EnumSet<TerminalVerificationResult> set = EnumSet.noneOf(TerminalVerificationResult.class);
            // Byte positions are 1-based to match the constants, so one is subtracted when
            // indexing the array.
            for (int byteIndex = 1; byteIndex <= tvrBytes.length; byteIndex++) {
                byte currentByte = tvrBytes[byteIndex - 1];
                for (TerminalVerificationResult result : values()) {
                    // The mask and the data byte are both sign-extended when combined, so the high
                    // bit still compares equal. With 0xC0 at position 1, mask 0x80 gives
                    // 0xFFFFFF80 on both sides and mask 0x40 gives 0x40, which adds
                    // OFFLINE_DATA_AUTH_NOT_PERFORMED and SDA_FAILED.
                    byte bitMask = (byte) result.bitMask;
                    if (result.byteIndex == byteIndex && (bitMask & currentByte) == bitMask) {
                        set.add(result);
                    }
                }
            }
            Log.d("TerminalVerificationResult: ", set.toString());
            return set;
        } else {
            return null;
        }
    }
}
