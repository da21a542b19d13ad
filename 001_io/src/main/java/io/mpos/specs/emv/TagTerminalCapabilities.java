package io.mpos.specs.emv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTerminalCapabilities extends MappedBinaryTlv {

    public static int TAG = 0x9F33;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 3;

    private TagTerminalCapabilities(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Indicates the card data input, CVM, and security capabilities of the terminal";
    }

    /**
     * Capabilities of a terminal that cannot go online: E0 (manual key entry, magnetic stripe, IC
     * with contacts), B8 (plaintext and enciphered offline PIN, signature, no CVM, but no online
     * PIN) and C8 (SDA, DDA, CDA).
     */
    public static TagTerminalCapabilities createForOfflineTransaction() {
        return new TagTerminalCapabilities(new byte[] {(byte) 0xE0, (byte) 0xB8, (byte) 0xC8});
    }
}
