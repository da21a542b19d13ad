/*
 * Leaf TLV that holds raw value bytes. serialize emits the tag, the BER length, then the value,
 * and caches the result in cacheSerialization. The value array is stored and returned as given, so
 * changing its contents after serialize leaves the cached encoding as it was.
 */
package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PrimitiveTlv extends TlvObject {
    protected byte[] value = null;

    /**
     * cla must be 0 to 3. For cla 1 and tag number 5 the built tag byte is 0x45, with the
     * constructed bit left clear.
     */
    public PrimitiveTlv(byte cla, int tagNumber, byte[] value) {
        if(value == null)
            throw new IllegalArgumentException("The value must not be null.");
        if(cla > 3)
            throw new IllegalArgumentException("CLA must be 0x00, 0x01, 0x02 or 0x03.");
        this.tagBytes = super.buildTagBytes(cla, tagNumber);
        this.value = value;
    }

    public PrimitiveTlv(byte[] tagBytes, byte[] value) {
        if(value == null)
            throw new IllegalArgumentException("The value must not be null.");
        if(tagBytes == null)
            throw new IllegalArgumentException("The tagBytes must not be null.");
        else if(tagBytes.length <= 0)
            throw new IllegalArgumentException("The tagBytes must have length >= 1.");
        else {
            this.tagBytes = tagBytes;
            this.value = value;
        }
    }

    public byte[] serialize() {
        if(this.cacheSerialization != null)
            return this.cacheSerialization;
        else {
            // Example: a 200-byte value gets length bytes 0x81 0xC8, so with a one-byte tag the
            // encoding is 203 bytes.
            byte[] lenBytes = super.buildLenBytes(this.value.length);
            int totalLen = this.tagBytes.length + lenBytes.length + this.value.length;
            ByteBuffer ret = ByteBuffer.allocate(totalLen);
            ret.put(this.tagBytes);
            ret.put(lenBytes);
            ret.put(this.value);
            this.cacheSerialization = ret.array();
            return this.cacheSerialization;
        }
    }

    /**
     * Consumes exactly len bytes and leaves the buffer just past them. The caller has already
     * checked len against the remaining bytes.
     */
    static TlvObject deserialize(byte[] tagBytes, int len, ByteBuffer value) {
        byte[] retValue = new byte[len];
        value.get(retValue);
        return new PrimitiveTlv(tagBytes, retValue);
    }

    /**
     * Content length only; tag and length bytes are excluded.
     */
    protected int getLen() {
        return this.value.length;
    }

    public byte[] getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            if(!super.equals(o)) {
                return false;
            } else {
                PrimitiveTlv that = (PrimitiveTlv)o;
                return Arrays.equals(this.value, that.value);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.value != null?Arrays.hashCode(this.value):0);
        return result;
    }

    @Override
    public String toString() {
        return "PrimitiveTlv{tagBytes=" + ByteHelper.toHexString(this.getTagBytes()) + ", cacheSerialization=" + ByteHelper.toHexString(this.cacheSerialization) + '}';
    }
}
