package io.mpos.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items of the {@link DataStore}
 */
public final class ItemList<T> {

    private List<Item<T>> items;
    
    /**
     * Wraps one item in a new mutable ArrayList. A null item is stored as an entry, not skipped.
     */
    public ItemList(Item<T> item) {
        this.items = new ArrayList<Item<T>>();
        this.items.add(item);
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it show through getItems and
     * equals. A null list is allowed.
     */
    public ItemList(List<Item<T>> items) {
        this.items = items;
    }

    /**
     * Returns the first item stored in the list
     * @return The first item, or null if the item list is empty
     */
    public final Item<T> first() {
        // A null list and an empty list both give null.
        if (this.items != null && this.items.size() != 0) {
            return this.items.get(0);
        } else {
            return null;
        }
    }

    public final List<Item<T>> getItems() {
        return this.items;
    }

    /**
     * Equality follows List.equals, meaning the same items in the same order.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (this.items != null) {
                return this.items.equals(((ItemList) o).items);
            } else {
                if (((ItemList) o).items == null) {
                    return true;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.items != null ? this.items.hashCode() : 0;
    }
}
