/*
 * Writes a TLV tree to the debug log, one line per tag, with the tag bytes in hex and indented two
 * spaces per nesting level. Constructed tags recurse into their items one level deeper; primitive
 * tags also print their value decoded as ASCII. The public entry starts at level 0.
 */
package io.mpos.specs.helper;

import io.mpos.shared.helper.Log;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Arrays;

/**
 * Helper class for making logging of tags easier...
 *
 */
public class TagLogHelper {

    /**
     * Logs a full tlv
     *
     * @param logTag log tag to use
     * @param tlvObject tlv object
     */
    public static void logFullTlv(String logTag, TlvObject tlvObject) {
        if (tlvObject == null) {
            return;
        }
        logFullTlv(logTag, tlvObject, 0);
    }

    private static void logFullTlv(String logTag, TlvObject tlvObject, int nestingLevel) {
        if (tlvObject == null) {
            return;
        }
        if (tlvObject instanceof ConstructedTlv) {
            // A constructed object without tag bytes gets no line of its own, but its items are
            // still logged at the next level.
            if (tlvObject.getTagBytes() != null) {
                Log.d(logTag, indent(nestingLevel) + ByteHelper.toHexString(tlvObject.getTagBytes()));
            }
            for (TlvObject subTlvObject : ((ConstructedTlv) tlvObject).getItems()) {
                logFullTlv(logTag, subTlvObject, nestingLevel + 1);
            }
        } else {
            // Every non-constructed object is cast to PrimitiveTlv to reach its value.
            Log.d(logTag, indent(nestingLevel) + ByteHelper.toHexString(tlvObject.getTagBytes()) + " " + EnDecodeHelper.fromAscii(((PrimitiveTlv) tlvObject).getValue()));
        }
    }

    private static String indent(int nesting) {
        // Two spaces per level, e.g. level 3 yields six spaces; level 0 yields an empty string.
        char[] chars = new char[nesting * 2];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }
}
