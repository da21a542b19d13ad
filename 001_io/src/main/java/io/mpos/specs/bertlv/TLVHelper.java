/*
 * Static helpers over arrays and lists of TlvObject. They decode a buffer of consecutive top-level
 * TLVs, re-encode by concatenation, search depth-first by a tag path matched through
 * TagHierarchyHelper.doesMatch, filter by tag class, and print. The search methods share
 * findFirstInternal, a pre-order walk that returns the first matching node at any depth.
 */
package io.mpos.specs.bertlv;

import io.mpos.specs.helper.TagHierarchyHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TLVHelper {

    /**
     * Null input gives null, and an empty buffer gives an empty array. Decoding stops at the first
     * null result, which deserialize returns when only zero padding is left, so trailing padding
     * is dropped. A length that runs past the buffer throws IllegalStateException.
     */
    public static TlvObject[] deserializeFlatTlvObjects(byte[] buffer) {
        if(buffer == null) {
            return null;
        } else {
            LinkedList retList = new LinkedList();
            ByteBuffer workBuffer = ByteBuffer.wrap(buffer);

            TlvObject tlvObject;
            do {
                tlvObject = TlvObject.deserialize(workBuffer);
                if(tlvObject == null) {
                    break;
                }

                retList.add(tlvObject);
            } while(workBuffer.remaining() > 0);

            return (TlvObject[])retList.toArray(new TlvObject[0]);
        }
    }

    /**
     * Null or empty input gives null, not an empty array. Otherwise the result is each item's
     * serialization concatenated in array order.
     */
    public static byte[] serializeFlatTlvObjects(TlvObject[] items) {
        if(items != null && items.length != 0) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TlvObject[] itemArray = items;
            int count = items.length;

            for(int i = 0; i < count; ++i) {
                TlvObject item = itemArray[i];
                byte[] ret = item.serialize();

                // write(byte[]) is declared to throw IOException, so the compiler requires this
                // catch.
                try {
                    os.write(ret);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return os.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * A matching top-level item is returned directly. When the match lies inside a constructed
     * item, that top-level item is returned rather than the nested node.
     */
    public static TlvObject findFirstItemInArray(byte[] level, TlvObject[] array) {
        if(array == null) {
            return null;
        } else {
            TlvObject[] itemArray = array;
            int count = array.length;

            for(int i = 0; i < count; ++i) {
                TlvObject item = itemArray[i];
                if(TagHierarchyHelper.doesMatch(level, item)) {
                    return item;
                }

                if(!item.isPrimitive() && item.isConstructed()) {
                    TlvObject ret = findFirstInternal(level, item);
                    if(ret != null) {
                        return item;
                    }
                }
            }

            return null;
        }
    }

    public static PrimitiveTlv findFirstPrimitiveItemInArray(byte[] level, List<TlvObject> items) {
        return findFirstPrimitiveItemInArray(level, items.toArray(new TlvObject[items.size()]));
    }

    /**
     * Returns null as soon as a top-level constructed item itself matches. Inside a constructed
     * item only the first match from findFirstInternal counts. If that match is constructed, the
     * search moves on to the next top-level item rather than looking deeper.
     */
    public static PrimitiveTlv findFirstPrimitiveItemInArray(byte[] level, TlvObject[] items) {
        if(items == null) {
            return null;
        } else {
            TlvObject[] itemArray = items;
            int count = items.length;

            for(int i = 0; i < count; ++i) {
                TlvObject item = itemArray[i];
                if(item.isPrimitive()) {
                    if(TagHierarchyHelper.doesMatch(level, item)) {
                        return (PrimitiveTlv)item;
                    }
                } else if(item.isConstructed()) {
                    if(TagHierarchyHelper.doesMatch(level, item)) {
                        return null;
                    }

                    TlvObject retItem = findFirstInternal(level, item);
                    if(retItem != null && retItem.isPrimitive()) {
                        return (PrimitiveTlv)retItem;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Tests the node before its children, so a matching container hides any matching descendant.
     * Only ConstructedTlv nodes are descended into.
     */
    private static TlvObject findFirstInternal(byte[] level, TlvObject item) {
        if(item == null) {
            return null;
        } else if(level == null) {
            return null;
        } else if(TagHierarchyHelper.doesMatch(level, item)) {
            return item;
        } else {
            if(item instanceof ConstructedTlv) {
                ArrayList items = ((ConstructedTlv)item).getItems();
                Iterator iterator = items.iterator();

                while(iterator.hasNext()) {
                    TlvObject subItem = (TlvObject)iterator.next();
                    TlvObject retItem = findFirstInternal(level, subItem);
                    if(retItem != null) {
                        return retItem;
                    }
                }
            }

            return null;
        }
    }

    public static String prettyPrint(TlvObject[] items) {
        StringBuilder builder = new StringBuilder();
        internalPrettyPrint(builder, items);
        return builder.toString();
    }

    /**
     * A null array prints "<null>" and an empty one "<empty>". A null element adds nothing but
     * still gets its separator.
     */
    public static void internalPrettyPrint(StringBuilder builder, TlvObject[] items) {
        if(items == null) {
            builder.append("<null>");
        } else if(items.length == 0) {
            builder.append("<empty>");
        } else {
            builder.append('{');

            for(int i = 0; i < items.length; ++i) {
                TlvObject item = items[i];
                if(i > 0) {
                    builder.append(", ");
                }

                if(item instanceof PrimitiveTlv) {
                    builder.append(item.toString());
                }

                if(item instanceof ConstructedTlv) {
                    builder.append(item.toString());
                }
            }

            builder.append('}');
        }
    }

    /**
     * True only for a non-null TLV whose value has at least one byte.
     */
    public static boolean isTlvNotNullAndContainsValue(PrimitiveTlv tlv) {
        if(tlv == null) {
            return false;
        } else if(tlv.getValue() == null) {
            return false;
        } else if(tlv.getValue().length == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Keeps items whose class differs from comparCla, in their original order. For example,
     * comparCla 3 removes a tag whose first byte is 0xDF, since its top two bits are 11.
     */
    public static TlvObject[] stripAllTagsWithClass(List<TlvObject> itemList, byte comparCla) {
        ArrayList retList = new ArrayList();
        Iterator iterator = itemList.iterator();

        while(iterator.hasNext()) {
            TlvObject item = (TlvObject)iterator.next();
            if(item.getCla() != comparCla) {
                retList.add(item);
            }
        }

        TlvObject[] arrRet = new TlvObject[retList.size()];
        arrRet = (TlvObject[])retList.toArray(arrRet);
        return arrRet;
    }

    public static TlvObject[] stripAllTagsWithClass(TlvObject[] items, byte comparCla) {
        ArrayList list = new ArrayList(Arrays.asList(items));
        return stripAllTagsWithClass(list, comparCla);
    }

    /**
     * Returns a new array one slot longer with item last; the input array is left unchanged.
     */
    public static TlvObject[] getExtendedWithTlvObject(TlvObject[] array, TlvObject item) {
        TlvObject[] newArray = new TlvObject[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[newArray.length - 1] = item;
        return newArray;
    }
}
