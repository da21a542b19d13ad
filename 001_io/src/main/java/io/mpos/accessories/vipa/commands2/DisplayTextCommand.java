/*
 * Encodes an array of lines as raw bytes, each line preceded by a tab and ended by a carriage
 * return. The bytes are sent as the data of an APDU with class 0xD2, instruction 0x01 and P2 0x01.
 * Two commands are equal when their arrays hold equal strings in the same order.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class DisplayTextCommand implements VipaCommand {

    public DisplayTextCommand(String[] text) {
        this.lines = text;
    }

    @Override
    public final ApduCommand toApdu() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // A null array throws NullPointerException here; an empty array gives an empty data
            // field.
            for (String text : lines) {
                byte CONDITION_TYPE = '\t';
                bos.write(CONDITION_TYPE);

                if (text != null && text.length() > 0) {
                    byte[] utf8 = EnDecodeHelper.toUtf8(text);
                    bos.write(utf8);
                } else {
                    // A null or empty line is sent as a tab and two carriage returns, e.g. {"A",
                    // ""} becomes 09 41 0D 09 0D 0D.
                    byte CARRIAGE_RETURN = '\r';
                    bos.write(CARRIAGE_RETURN);
                }

                byte CARRIAGE_RETURN = '\r';
                bos.write(CARRIAGE_RETURN);
            }

            return new ApduCommand(CLA, INS, P1, P2, bos.toByteArray());
        } catch (IOException e) {
            // The checked exception is declared by OutputStream.write(byte[]). A
            // ByteArrayOutputStream does not raise it when writing to memory, and it is rethrown
            // here as an unchecked exception.
            throw new RuntimeException("Couldn't create display text data bytes.", e);
        }
    }

    private static final byte CLA = (byte) 0xD2;
    private static final byte INS = (byte) 0x01;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x01;

    private String[] lines;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DisplayTextCommand that = (DisplayTextCommand) o;
        return Arrays.equals(this.lines, that.lines);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.lines);
    }
}
