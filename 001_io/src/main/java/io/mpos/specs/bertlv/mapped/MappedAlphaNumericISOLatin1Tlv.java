package io.mpos.specs.bertlv.mapped;

/**
 * A mapped tlv item whose value is ISO Latin 1 text.
 */
public abstract class MappedAlphaNumericISOLatin1Tlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphaNumericISOLatin1Tlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC_ISO_LATIN1;
    }
}
