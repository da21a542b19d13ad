/*
 * Holds an ordered list of child TLV objects under one constructed tag and encodes them as the
 * tag, a BER length, then each child's encoding in list order. Decoding recurses through
 * TlvObject.deserialize until the declared content length is used up. The encoding is cached in
 * cacheSerialization. The add methods clear that cache, but changes made through getItems or
 * inside a child do not.
 */
package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ConstructedTlv extends TlvObject {
    protected ArrayList<TlvObject> items = new ArrayList<>();

    public ConstructedTlv() {
    }

    public ConstructedTlv(byte[] tagBytes) {
        if(tagBytes == null)
            throw new IllegalArgumentException("The tagBytes must not be null.");
        else if(tagBytes.length <= 0)
            throw new IllegalArgumentException("The tagBytes must have length >= 1.");
        else
            this.tagBytes = tagBytes;
    }

    /**
     * cla is the two class bits, 0 to 3. buildTagBytes sets the constructed bit because this is a
     * ConstructedTlv, so cla 2 with tag number 1 gives the single byte 0xA1.
     */
    public ConstructedTlv(byte cla, int tagNumber) {
        if(cla > 3)
            throw new IllegalArgumentException("CLA must be 0x00, 0x01, 0x02 or 0x03.");
        else
            this.tagBytes = super.buildTagBytes(cla, tagNumber);
    }

    public byte[] serialize() {
        if(this.cacheSerialization != null)
            return this.cacheSerialization;
        else {
            // getLen serializes every child to sum their sizes, which fills each child's cache.
            // The loop below then gets those same arrays back, so the buffer ends exactly full.
            ByteBuffer contentBuffer = ByteBuffer.allocate(this.getLen());
            Iterator itemIterator = this.items.iterator();

            while(itemIterator.hasNext()) {
                TlvObject item = (TlvObject)itemIterator.next();
                contentBuffer.put(item.serialize());
            }

            byte[] content = contentBuffer.array();
            // Example: children of 3 and 4 bytes give content length 7 and length bytes {0x07}.
            // With a one-byte tag the result is 9 bytes.
            byte[] lenBytes = super.buildLenBytes(content.length);
            int totalLen = this.tagBytes.length + lenBytes.length + content.length;
            ByteBuffer ret = ByteBuffer.allocate(totalLen);
            ret.put(this.tagBytes);
            ret.put(lenBytes);
            ret.put(content);
            this.cacheSerialization = ret.array();
            return this.cacheSerialization;
        }
    }

    /**
     * Called with value positioned at the first content byte and len already checked against the
     * remaining bytes. Each child call advances the buffer, and the loop ends once the position
     * reaches the content end. Zero padding between children is skipped inside the child call, and
     * a null result is not added.
     */
    static TlvObject deserialize(byte[] tagBytes, int len, ByteBuffer value) {
        ConstructedTlv retTlv = new ConstructedTlv(tagBytes);
        int startPos = value.position();

        while(value.position() < startPos + len) {
            TlvObject item = TlvObject.deserialize(value);
            if(item != null) {
                retTlv.addItem(item);
            }
        }

        return retTlv;
    }

    public void addItem(TlvObject item) {
        this.cacheSerialization = null;
        if(item != null) {
            this.items.add(item);
        }

    }

    public void addItems(TlvObject... items) {
        this.cacheSerialization = null;
        TlvObject[] itemArray = items;
        int count = items.length;

        for(int i = 0; i < count; ++i) {
            TlvObject item = itemArray[i];
            if(item != null) {
                this.items.add(item);
            }
        }

    }

    public void addItems(Collection<TlvObject> items) {
        this.cacheSerialization = null;
        // Like the other add methods, null entries in the collection are skipped.
        for(TlvObject item : items) {
            if(item != null) {
                this.items.add(item);
            }
        }
    }

    /**
     * ArrayList.clone is shallow: the list is new but the child objects are shared with this
     * instance.
     */
    @Deprecated
    public ArrayList<TlvObject> getFlatCopyOfItems() {
        return (ArrayList)this.items.clone();
    }

    /**
     * Returns the live list, not a copy. Adding or removing through it does not clear the cached
     * serialization.
     */
    public ArrayList<TlvObject> getItems() {
        return this.items;
    }

    /**
     * Content length only, without tag and length bytes.
     */
    protected int getLen() {
        int i = 0;

        TlvObject object;
        for(Iterator iterator = this.items.iterator(); iterator.hasNext(); i += object.serialize().length) {
            object = (TlvObject)iterator.next();
        }

        return i;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            // The base check compares tag bytes and cached serializations, then the child lists
            // are compared element by element.
            if(!super.equals(o)) {
                return false;
            } else {
                ConstructedTlv that = (ConstructedTlv)o;
                return this.items != null?this.items.equals(that.items):that.items == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.items != null?this.items.hashCode():0);
        return result;
    }

    @Override
    public String toString() {
        String itemsString = "none";
        if(this.items != null && this.items.size() > 0) {
            StringBuilder b = new StringBuilder();

            TlvObject item;
            // ", " is appended after every item, including the last, and a newline comes before
            // the closing bracket.
            for(Iterator iterator = this.items.iterator(); iterator.hasNext(); b.append(", ")) {
                item = (TlvObject)iterator.next();
                b.append(item.toString());
            }

            itemsString = b.toString();
        }

        return "ConstructedTlv{tagBytes=" + ByteHelper.toHexString(this.getTagBytes()) + ", cacheSerialization=" + ByteHelper.toHexString(this.cacheSerialization) + ", items=[" + itemsString + '\n' + "]}";
    }
}
