package io.mpos.specs.helper;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Arrays;

/**
 * Checks that expected tags are present in a constructed TLV.
 */
public class TagHierarchyHelper {
	
	/**
	 * 
	 * @param templateBytes
	 *            the constructed tag encapsulating the other tags
	 * @param requiredTags
	 *            byte arrays that contain the bytes of the TLV bertlv tags that are required to be in the TLV object
	 * @param tlv
	 *            the TLV object, which must be a ConstructedTlv
	 * @return <code>true</code>, if all the tags specified in <code>requiredTags</code> are in <code>tlv</code>,
	 *         <code>false</code> if they are not.
	 */
	public static boolean templateHasAtLeast(byte[] templateBytes, byte[][] requiredTags, TlvObject tlv) {
		if (templateBytes == null) {
			throw new IllegalArgumentException("The templateBytes array must not be null");
		}
		if (requiredTags == null) {
			throw new IllegalArgumentException("The requiredTags array must not be null");
		}
		if (tlv == null) {
			throw new IllegalArgumentException(
					"The TLV object must not be null. Most likely, you tried to wrap a response that does not have any TLV with a class that requires at least one.");
		}
		if (!(tlv instanceof ConstructedTlv)) {
			throw new IllegalArgumentException("The TLV object must be a sub class of ConstructedTlv");
		}

		ConstructedTlv rootTlv = (ConstructedTlv) tlv;

		// Only the direct children of the root are searched, in any order. Tags nested deeper are
		// not found.
		int i = 0;
		// if the first required tag is the template itself, we can skip it.
		if (requiredTags.length > 0 && Arrays.equals(requiredTags[0], templateBytes)) {
			i = 1;
		}

		// An empty requiredTags, or one holding only the template tag, returns true.
		for (; i < requiredTags.length; i++) {
			boolean found = false;
			for (TlvObject object : rootTlv.getItems()) {
				if (doesMatch(requiredTags[i], object)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		return true;
	}
	
	@SuppressWarnings("unused")
	private static boolean isConform(byte[][] tags, TlvObject object) {
		if (tags == null || tags.length == 0) {
			return true;
		}
		try {
			checkRecursivelyOrThrowException(0, tags, object);
		} catch (DoesNotMatchException e) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return the number of levelsStepped in the hierarchy. A PrimitiveTLV object will return 1; a ConstructedTlv will return an amount determined by the number of leaves in the TLV object hierarchy.
	 * @throws DoesNotMatchException
	 */
	private static int checkRecursivelyOrThrowException(int offset, byte[][] tags, TlvObject object) throws DoesNotMatchException {
		if (offset >= tags.length) {
			throw new DoesNotMatchException();
		}

		if (!doesMatch(tags[offset], object)) {
			throw new DoesNotMatchException();
		}

		if (object instanceof PrimitiveTlv) {
			return 1;
		} 
		
		if (object instanceof ConstructedTlv) {
			// every child of a constructed tag has to match the following tags in order.
			ConstructedTlv tlv = (ConstructedTlv) object;
			int levelsStepped = 1;
			offset = offset + 1;
			for (TlvObject childTlv : tlv.getItems()) {
				int childLevelsStepped = checkRecursivelyOrThrowException(offset, tags, childTlv);
				offset = offset + childLevelsStepped;
				levelsStepped += childLevelsStepped;
			}
			return levelsStepped;
		}
		throw new IllegalStateException("Found object that is neither PrimitiveTlv nor ConstructedTlv. This should not happen.");
	}
	
	public static boolean doesMatch(byte[] tag, TlvObject tlvObject) {
		// Compares by content. A null tag matches only an object whose tag bytes are also null.
		return Arrays.equals(tag, tlvObject.getTagBytes());
	}
	
	@SuppressWarnings("serial")
	static class DoesNotMatchException extends Exception {
		private DoesNotMatchException() {}
	}
}
