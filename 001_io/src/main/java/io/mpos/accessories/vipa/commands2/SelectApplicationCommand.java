/*
 * Builds the APDU that selects an application file on the terminal. The data is a file control
 * information template holding the dedicated file name encoded as ASCII and a file size item built
 * from the file index. It is sent with fixed class, instruction and P1 bytes and a P2 byte that
 * carries the signed flag.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.accessories.vipa.tlv.filesize.FileSizeTlv;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagDedicatedFileName;
import io.mpos.specs.emv.TagFileControlInformationTemplate;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

public final class SelectApplicationCommand implements VipaCommand {

    private boolean isSigned;
    private String dedicatedFileName;
    private int fileIndex;

    public SelectApplicationCommand(boolean isSigned, String dedicatedFileName, int fileIndex) {
        this.isSigned = isSigned;
        this.dedicatedFileName = dedicatedFileName;
        this.fileIndex = fileIndex;
    }

    @Override
    public ApduCommand toApdu() {
        ConstructedTlv tlv = new TagFileControlInformationTemplate();
        tlv.addItem(TagDedicatedFileName.create(EnDecodeHelper.toAscii(this.dedicatedFileName)));
        tlv.addItem(FileSizeTlv.of(this.fileIndex));

        // P2 starts with the top bit set and the signed flag is ORed into the lowest bit, giving
        // 0x81 when signed and 0x80 otherwise.
        byte[] p2 = new byte[]{(byte) 0b10000000};
        int p2Int = this.isSigned ? 1 : 0;
        p2[0] = (byte) (p2Int | p2[0]);

        ApduCommand command = new ApduCommand(
                (byte) 0x00,
                (byte) 0xA5,
                (byte) 0x05,
                p2[0],
                tlv.serialize()
        );
        return command;
    }
}
