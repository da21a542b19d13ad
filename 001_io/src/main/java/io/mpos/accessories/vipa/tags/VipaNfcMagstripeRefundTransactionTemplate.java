/*
 * Marks a constructed TLV with the fixed tag 0xe9. The class adds only the tag and a description
 * to AbstractMappedConstructedTlv, and its constructor takes no value.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaNfcMagstripeRefundTransactionTemplate extends AbstractMappedConstructedTlv {
    public static final byte[] tag;

    static {
        tag = ByteHelper.intToStrippedByteArray(0xe9);
    }

    private VipaNfcMagstripeRefundTransactionTemplate() {
        super(tag);
    }

    @Override
    public final String getDescription() {
        return "VIPA NFC Magstripe Refund Transaction Template";
    }
}
