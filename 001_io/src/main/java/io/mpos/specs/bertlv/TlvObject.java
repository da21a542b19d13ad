/*
 * Base type for BER-TLV nodes. deserialize reads a tag and a length, then uses the constructed bit
 * of the first tag byte to hand the content to PrimitiveTlv or ConstructedTlv; the latter calls
 * back here for each child. Subclasses encode in serialize, build headers with buildTagBytes and
 * buildLenBytes, and store the result in cacheSerialization, which equals and hashCode also read.
 * Tag bytes are kept raw; getTag and getCla decode them on demand.
 */
package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class TlvObject {
    public static final byte CLASS_BITS_UNIVERSAL = 0;
    public static final byte CLASS_BITS_APPLICATION = 1;
    public static final byte CLASS_BITS_CONTEXT_SPECIFIC = 2;
    public static final byte CLASS_BITS_PRIVATE = 3;
    /**
     * -64 is 0xC0, the two class bits of the first tag byte. -128 is 0x80, the continuation or
     * long-form flag.
     */
    private static final byte MASK_TAG_CLA_BITS = -64;
    private static final byte MASK_TAG_TYPE_CONSTRUCTED = 32;
    private static final byte MASK_TAG_NUMBER = 31;
    private static final byte MASK_TAG_NEXT = -128;
    private static final byte MASK_TAG_NEXT_VAL = 127;
    private static final byte MASK_LEN_INDICATOR_GREATER_127 = -128;
    private static final byte MASK_LEN_VALUE_LOWER_THAN_127 = 127;
    byte[] tagBytes = null;
    protected byte[] cacheSerialization = null;

    public abstract byte[] serialize();

    public static TlvObject deserialize(byte[] buffer) {
        if(buffer == null) {
            throw new IllegalArgumentException("The raw buffer must not be null.");
        } else if(buffer.length == 0) {
            throw new IllegalArgumentException("The raw buffer must have a length > 0.");
        } else {
            ByteBuffer workBuffer = ByteBuffer.wrap(buffer);
            return deserialize(workBuffer);
        }
    }

    /**
     * Returns null when nothing but zero bytes remains from the current position. On success the
     * buffer stands just past this object's content, ready for the next call.
     */
    public static TlvObject deserialize(ByteBuffer workBuffer) {
        if(!workBuffer.hasRemaining()) {
            return null;
        } else {
            // skip zero padding bytes
            byte firstTagNumberByte;
            do {
                firstTagNumberByte = workBuffer.get();
            } while(firstTagNumberByte == 0 && workBuffer.hasRemaining());

            // A single non-zero byte left at the end also yields null, since no length byte
            // follows it.
            if(!workBuffer.hasRemaining()) {
                return null;
            } else {
                boolean isPrimitive = (firstTagNumberByte & MASK_TAG_TYPE_CONSTRUCTED) == 0;
                byte[] tagBytes = parseTagBytes(firstTagNumberByte, workBuffer);
                int len = parseLen(workBuffer);
                // Example: a declared length of 10 with 6 bytes left throws, so the subclass
                // decoders never read past the end.
                if(len > workBuffer.remaining()) {
                    throw new IllegalStateException("The parsed length of " + len + " (= 0x" + ByteHelper.toHexString(len) + ") is greater than the remaining buffer length of " + workBuffer.remaining() + ".");
                } else {
                    return isPrimitive?PrimitiveTlv.deserialize(tagBytes, len, workBuffer):ConstructedTlv.deserialize(tagBytes, len, workBuffer);
                }
            }
        }
    }

    /**
     * Low five bits of 11111 mean more tag bytes follow, each with 0x80 set except the last; for
     * example, 9F 02 yields {0x9F, 0x02}. The copy indexes the backing array by buffer position,
     * so the buffer must be array-backed from offset 0, as ByteBuffer.wrap gives.
     */
    private static byte[] parseTagBytes(byte firstTagNumberByte, ByteBuffer valueBuffer) {
        boolean moreTagBytes = (firstTagNumberByte & MASK_TAG_NUMBER) == MASK_TAG_NUMBER;
        if(!moreTagBytes) {
            return new byte[]{firstTagNumberByte};
        } else {
            int tagStartPos = valueBuffer.position() - 1;

            do {
                firstTagNumberByte = valueBuffer.get();
            } while((firstTagNumberByte & MASK_TAG_NEXT) != 0);

            int valueEndPos = valueBuffer.position();
            byte[] retArray = new byte[valueEndPos - tagStartPos];
            System.arraycopy(valueBuffer.array(), tagStartPos, retArray, 0, retArray.length);
            return retArray;
        }
    }

    /**
     * A byte with the top bit clear is the length itself, so 0x05 gives 5. Otherwise its low seven
     * bits count the big-endian length bytes that follow, so 0x82 0x01 0x2C gives 300.
     */
    private static int parseLen(ByteBuffer valueBuffer) {
        byte lenIndicator = valueBuffer.get();
        boolean moreLenIndicatorBytes = (lenIndicator & MASK_LEN_INDICATOR_GREATER_127) == MASK_LEN_INDICATOR_GREATER_127;
        if(!moreLenIndicatorBytes) {
            return lenIndicator & MASK_LEN_VALUE_LOWER_THAN_127;
        } else {
            int numberOfLenBytes = lenIndicator & MASK_LEN_VALUE_LOWER_THAN_127;
            int ret = 0;

            for(int i = 0; i < numberOfLenBytes; ++i) {
                ret <<= 8;
                ret = ret & -256;
                byte b = valueBuffer.get();
                int bInt = b & 255;
                ret |= bInt;
            }

            if(ret < 0) {
                throw new IllegalStateException("The parsed length should never be smaller than 0: " + ByteHelper.toHexString(ret));
            } else {
                return ret;
            }
        }
    }

    /**
     * Collects seven bits per following byte, most significant first. For example, 9F 81 01 gives
     * (1 << 7) | 1 = 129, and a single byte 0x82 gives 2.
     */
    private static int parseTagNumber(byte tagNumberByte, ByteBuffer valueBuffer) {
        boolean doesTagNumberContinue = (tagNumberByte & MASK_TAG_NUMBER) == MASK_TAG_NUMBER;
        if(!doesTagNumberContinue) {
            return tagNumberByte & MASK_TAG_NUMBER;
        } else {
            int ret = 0;

            do {
                tagNumberByte = valueBuffer.get();
                ret <<= 7;
                ret = ret & -128;
                ret |= tagNumberByte & MASK_TAG_NEXT_VAL;
            } while((tagNumberByte & MASK_TAG_NEXT) != 0);

            return ret;
        }
    }

    /**
     * The class goes into the top two bits, and the constructed bit comes from the runtime type,
     * so this works when called from a subclass constructor. Numbers below 31 fit in the first
     * byte. Larger ones set its low five bits and follow in base-128 groups: cla 2 with number
     * 129, primitive, gives 9F 81 01.
     */
    byte[] buildTagBytes(byte cla, int tagNumber) {
        byte firstTagByte = 0;
        int firstTagByte1 = firstTagByte | cla << 6 & MASK_TAG_CLA_BITS;
        if(this.isConstructed()) {
            firstTagByte1 |= MASK_TAG_TYPE_CONSTRUCTED;
        }

        byte[] retArray;
        if(tagNumber < 31) {
            firstTagByte1 |= tagNumber & MASK_TAG_NUMBER;
            retArray = new byte[]{(byte)firstTagByte1};
        } else {
            firstTagByte1 |= MASK_TAG_NUMBER;
            byte[] tmpArray = new byte[5];
            byte tagNumberBytes = 0;

            for(int tagNumberTmp = tagNumber; tagNumberTmp != 0; ++tagNumberBytes) {
                byte tagNumberByte = (byte)(tagNumberTmp & MASK_TAG_NEXT_VAL);
                tmpArray[tagNumberBytes] = tagNumberByte;
                // Masking after the shift clears sign-extended bits, so the loop ends within five
                // rounds for any int.
                tagNumberTmp = tagNumberTmp >> 7 & 33554431;
            }

            retArray = new byte[tagNumberBytes + 1];
            retArray[0] = (byte)firstTagByte1;

            for(int i = 0; i < tagNumberBytes; ++i) {
                retArray[i + 1] = tmpArray[tagNumberBytes - i - 1];
                if(i < tagNumberBytes - 1) {
                    retArray[i + 1] = (byte)(retArray[i + 1] | MASK_TAG_NEXT);
                }
            }
        }

        return retArray;
    }

    /**
     * Up to 127 takes one byte. Larger lengths take a count byte with 0x80 set, then the length
     * big-endian without leading zero bytes: 200 gives 0x81 0xC8.
     */
    byte[] buildLenBytes(int len) {
        byte[] byteArray;
        if(len <= 127) {
            byteArray = new byte[1];
            byteArray[0] = (byte)(len & MASK_LEN_VALUE_LOWER_THAN_127);
        } else {
            byte[] tmpArray = new byte[4];
            int lenByteCount = 0;

            for(int lenTmp = len; lenTmp != 0; ++lenByteCount) {
                tmpArray[lenByteCount] = (byte)lenTmp;
                lenTmp = lenTmp >> 8 & 16777215;
            }

            byteArray = new byte[lenByteCount + 1];
            byteArray[0] = (byte)lenByteCount;
            byteArray[0] = (byte)(byteArray[0] & MASK_LEN_VALUE_LOWER_THAN_127);
            byteArray[0] = (byte)(byteArray[0] | MASK_LEN_INDICATOR_GREATER_127);

            for(int i = 0; i < lenByteCount; ++i) {
                byteArray[i + 1] = tmpArray[lenByteCount - i - 1];
            }
        }

        return byteArray;
    }

    public byte[] getTagBytes() {
        return this.tagBytes;
    }

    public boolean hasThisTag(byte[] tagBytes) {
        if(tagBytes == null) {
            throw new IllegalArgumentException("\'compare\' must not be null.");
        } else {
            byte[] toCompare = this.getTagBytes();
            return Arrays.equals(toCompare, tagBytes);
        }
    }

    public int getTag() {
        ByteBuffer tagBuffer = ByteBuffer.wrap(this.tagBytes);
        byte firstTagNumberByte = tagBuffer.get();
        return parseTagNumber(firstTagNumberByte, tagBuffer);
    }

    /**
     * Example: first byte 0x9F has top bits 10, giving class 2.
     */
    public byte getCla() {
        byte firstTagByte = this.tagBytes[0];
        int ret1 = firstTagByte & MASK_TAG_CLA_BITS;
        int ret2 = ret1 >> 6 & 3;
        return (byte)ret2;
    }

    protected abstract int getLen();

    public boolean isPrimitive() {
        return this instanceof PrimitiveTlv;
    }

    public boolean isConstructed() {
        return this instanceof ConstructedTlv;
    }

    public boolean hasCachedSerialization() {
        return this.cacheSerialization != null;
    }

    public String toString() {
        return "TlvObject{tagBytes=" + ByteHelper.toHexString(this.getTagBytes()) + ", cacheSerialization=" + ByteHelper.toHexString(this.cacheSerialization) + '}';
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            TlvObject that = (TlvObject)o;
            // Equal only when the cached serializations (both null counts as equal) and the tag
            // bytes match. The result can therefore depend on whether serialize has been called on
            // each object.
            return !Arrays.equals(this.cacheSerialization, that.cacheSerialization)?false:Arrays.equals(this.tagBytes, that.tagBytes);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.tagBytes != null?Arrays.hashCode(this.tagBytes):0;
        result = 31 * result + (this.cacheSerialization != null?Arrays.hashCode(this.cacheSerialization):0);
        return result;
    }
}
