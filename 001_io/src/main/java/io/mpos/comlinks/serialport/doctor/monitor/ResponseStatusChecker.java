/*
 * Inspects an APDU response: its status words, plus a marker byte and a type byte at the start of
 * its data.
 */
package io.mpos.comlinks.serialport.doctor.monitor;

import io.mpos.specs.iso7816.ApduResponse;

public class ResponseStatusChecker {

    private ApduResponse response;
    private byte[] data;

    public ResponseStatusChecker(ApduResponse response) {
        this.response = response;
        this.data = response.getData();
    }

    public boolean isSuccess() {
        byte sw1 = response.getSw1();
        byte sw2 = response.getSw2();

        // The cast is needed because 0x90 as an int is 144, while the signed byte holds -112.
        return sw1 == (byte) 0x90 && sw2 == 0x00;
    }

    public boolean isType10() {
        return hasValidHeader() && data[4] == 0x0a;
    }

    public boolean isType11() {
        return hasValidHeader() && data[4] == 0x0b;
    }

    public boolean isType12() {
        return hasValidHeader() && data[4] == 0x0c;
    }

    /**
     * Data shorter than five bytes, or not starting with 0xe6, makes every type check false
     * instead of failing on data[4].
     */
    private boolean hasValidHeader() {
        return (data.length >= 5 && data[0] == (byte) 0xe6);
    }

}
