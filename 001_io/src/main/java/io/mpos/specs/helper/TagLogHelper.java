/*
 * Writes a BER-TLV tree to the debug log, one line per item, indented by nesting depth.
 * Constructed items log only their tag in hex, then recurse into their children one level deeper.
 * Primitive items log the tag in hex followed by the value decoded as US-ASCII. A null root logs
 * nothing.
 */
package io.mpos.specs.helper;

import io.mpos.shared.helper.Log;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Arrays;

public class TagLogHelper {

	public static void logFullTlv(String tag, TlvObject tlv) {
		if (tlv != null) {
			logFullTlv(tag, tlv, 0);
		}
	}

	private static void logFullTlv(String tag, TlvObject obj, int depth) {
		if (obj instanceof ConstructedTlv) {
			// A constructed item without tag bytes prints no line, but its children are still
			// logged one level deeper.
			if (obj.getTagBytes() != null) {
				Log.d(tag, indent(depth) + ByteHelper.toHexString(obj.getTagBytes()));
			}
			for (TlvObject tlvObject : ((ConstructedTlv) obj).getItems()) {
				logFullTlv(tag, tlvObject, depth + 1);
			}
		} else {
			Log.d(tag, indent(depth) + ByteHelper.toHexString(obj.getTagBytes()) + " "
					+ EnDecodeHelper.fromAscii(((PrimitiveTlv) obj).getValue()));
		}
	}

	private static String indent(int depth) {
		// Shifting left by one doubles the depth: depth 3 gives six spaces, and depth 0 gives
		// none.
		char[] space = new char[depth << 1];
		Arrays.fill(space, ' ');
		return new String(space);
	}

}
