/*
 * Builds a primitive TLV from the tag's own bytes and a one-byte value, wraps it, and expects the
 * wrapped value to return the same bytes.
 */
package io.mpos.specs.emv;

import static org.junit.Assert.assertArrayEquals;

import io.mpos.specs.bertlv.PrimitiveTlv;

import org.junit.Test;

public class TagApplicationPANTest {

    @Test
    public void wrapsTheOneByteSequenceNumberOfACard() {
        byte[] value = {0x01};
        assertArrayEquals(value, TagApplicationPAN.wrap(new PrimitiveTlv(TagApplicationPAN.TAG_BYTES, value)).getValue());
    }
}
