package io.mpos.specs.bertlv.mapped;

/**
 * A mapped tlv item whose value is variable [00-FF].
 */
public abstract class MappedVariableTlv extends AbstractMappedPrimitiveTlv {

    protected MappedVariableTlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_VARIABLE;
    }
}
