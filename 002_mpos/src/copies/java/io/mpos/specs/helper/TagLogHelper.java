/*
 * Writes a TLV tree to the debug log one line per node, recursing depth first. The public entry
 * ignores a null object and starts at depth zero. Constructed nodes print their tag and then each
 * child one level deeper, while other nodes print tag and value, with the value decoded as ASCII
 * text.
 */
package io.mpos.specs.helper;

import io.mpos.shared.helper.Log;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Helper class to log full TLV interpretation
 */

public class TagLogHelper {

    public static void logFullTlv(String tag, TlvObject object) {
        if (object != null) {
            logFullTlv(tag, object, 0);
        }
    }

    private static void logFullTlv(String tag, TlvObject object, int indentationLevel) {
        if (object instanceof ConstructedTlv) {

            if (object.getTagBytes() != null) {
                Log.d(tag, indent(indentationLevel) + ByteHelper.toHexString(object.getTagBytes()));
            }

            ArrayList<TlvObject> items = ((ConstructedTlv) object).getItems();
            for (TlvObject item : items) {
                logFullTlv(tag, item, indentationLevel + 1);
            }

        } else {
            Log.d(tag, indent(indentationLevel) + ByteHelper.toHexString(object.getTagBytes()) + " " + EnDecodeHelper.fromAscii(((PrimitiveTlv) object).getValue()));
        }
    }

    /**
     * Two spaces per level, e.g. level 3 gives six spaces.
     */
    private static String indent(int level) {
        char[] chars = new char[level * 2];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }

}
