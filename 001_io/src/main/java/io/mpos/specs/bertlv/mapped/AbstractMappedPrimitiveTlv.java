package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * An object that represents an BER/DER encoded tlv item.
 */
public abstract class AbstractMappedPrimitiveTlv extends PrimitiveTlv {

    public static final int DATA_TYPE_UNKNOWN_OR_UNDEFINED = 0x00; /* Unknown or undefined */
    public static final int DATA_TYPE_ALPHABETIC           = 0x01; /* Alphabetic [A-Za-z] */
    public static final int DATA_TYPE_ALPHANUMERIC         = 0x02; /* Alphanumeric [A-Za-z0-9] */
    public static final int DATA_TYPE_ALPHANUMERIC_SPECIAL = 0x03; /* Alphanumeric special [A-Za-z0-9_ !@#$&()-/.+;<> */
    public static final int DATA_TYPE_ALPHANUMERIC_ISO_LATIN1 = 0x04; /* Alphanumeric special [\u0000-\u00FF] */
    public static final int DATA_TYPE_BINARY               = 0x10; /* Binary [00-FF] */
    public static final int DATA_TYPE_BINARY_NUMERIC       = 0x11; /* Binary numeric nibble(s) [0-9F] */
    public static final int DATA_TYPE_BINARY_HEX           = 0x12; /* Binary hex nibble(s) [0-F] */
    public static final int DATA_TYPE_NUMERIC              = 0x20; /* Numeric [0-9] */
    public static final int DATA_TYPE_NUMERIC_COMPRESSED   = 0x21; /* Compressed numeric [0-9F] */
    public static final int DATA_TYPE_VARIABLE             = 0x30; /* Variable [00-FF] */

    protected int dataType = DATA_TYPE_UNKNOWN_OR_UNDEFINED;

    @Deprecated
    protected AbstractMappedPrimitiveTlv(byte classOfTag, int number, byte[] value) {
        super(classOfTag, number, value);
    }

    protected AbstractMappedPrimitiveTlv(byte[] tag, byte[] value) {
        super(tag, value);
    }

    /**
     * @return A description of the EMV tag, e.g. 'Date after which application expires'
     */
    public abstract String getDescription();

    @Override
    public String toString() {
        String valueString;
        try {
            valueString = ", string representation: " + internalToString(this.getDataType());
        } catch (Exception e) {
            valueString = ", no string representation possible";
        }
        return "AbstractMappedPrimitiveTlv{" +
               getDescription() +
               ", tagBytes=" + ByteHelper.toHexString(getTagBytes()) +
               ", dataType=" + dataType +
               valueString +
               ", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) +
               '}';
    }

    /**
     * @return Nullable
     */
    public String getValueAsString() {
        return internalToString(this.getDataType());
    }

    protected String internalToString(int dataType) {
        String result = null;

        if(getValue() == null) {
            return null;
        } else if(getValue().length == 0) {
            return "";
        }

        switch (dataType) {
            case DATA_TYPE_ALPHABETIC:
                result = EnDecodeHelper.removeAllExceptAlphabetic(EnDecodeHelper.fromAscii(getValue()));
                break;
            case DATA_TYPE_ALPHANUMERIC:
                result = EnDecodeHelper.removeAllExceptAlphanumeric(EnDecodeHelper.fromAscii(getValue()));
                break;
            case DATA_TYPE_ALPHANUMERIC_SPECIAL:
                result = EnDecodeHelper.fromAscii(getValue());
                break;
            case DATA_TYPE_ALPHANUMERIC_ISO_LATIN1:
                result = EnDecodeHelper.fromISOLatin1(getValue());
                break;
            case DATA_TYPE_BINARY:
            case DATA_TYPE_BINARY_NUMERIC:
            case DATA_TYPE_BINARY_HEX:
            case DATA_TYPE_VARIABLE:
                result = ByteHelper.toHexShortString(getValue());
                break;
            case DATA_TYPE_NUMERIC:
                result = EnDecodeHelper.removeAllExceptNumeric(EnDecodeHelper.removeLeadingZeros(EnDecodeHelper.fromHex(getValue())));
                break;
            case DATA_TYPE_NUMERIC_COMPRESSED:
                result = EnDecodeHelper.removeTrailingFs(EnDecodeHelper.fromHex(getValue()));
                break;
            default:
                throw new IllegalArgumentException("Cannot handle dataType: " + dataType);
        }

        return result;
    }

    public int getDataType() {
        return dataType;
    }
}
