package io.mpos.specs.bertlv.mapped;

/**
 * A mapped tlv item whose value is alphanumeric text [A-Za-z0-9].
 */
public abstract class MappedAlphanumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedAlphanumericTlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_ALPHANUMERIC;
    }
}
