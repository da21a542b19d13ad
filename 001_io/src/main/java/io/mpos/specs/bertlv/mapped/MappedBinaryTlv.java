package io.mpos.specs.bertlv.mapped;

/**
 * A mapped tlv item whose value is binary [00-FF].
 */
public abstract class MappedBinaryTlv extends AbstractMappedPrimitiveTlv {

    protected MappedBinaryTlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_BINARY;
    }
}
