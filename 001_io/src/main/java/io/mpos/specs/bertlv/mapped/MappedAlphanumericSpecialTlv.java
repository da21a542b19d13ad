package io.mpos.specs.bertlv.mapped;

/**
 * A mapped tlv item whose value is alphanumeric special text (ASCII).
 */
public abstract class MappedAlphanumericSpecialTlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphanumericSpecialTlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC_SPECIAL;
    }
}
