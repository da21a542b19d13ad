/*
 * Marks a constructed TLV with the fixed tag 0xe7. It supplies only that tag and a description on
 * top of AbstractMappedConstructedTlv, and its constructor takes no value.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaNfcMagstripeTransactionTemplate extends AbstractMappedConstructedTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0xe7);

    private VipaNfcMagstripeTransactionTemplate() {
        super(tag);
    }

    @Override
    public final String getDescription() {
        return "VIPA NFC Magstripe Transaction Template";
    }
}
