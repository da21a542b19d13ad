package io.mpos.storage;

/**
 * An item that will be stored in the {@link DataStore}
 */
public final class Item<T> {

    private T value;
    
    public Item(T value) {
        this.value = value;
    }

    /**
     * Return the value that the item contains
     * @return The value stored in this item
     */
    public final T getValue() {
        return this.value;
    }

    /**
     * Two items are equal when their values are equal or both are null. hashCode maps a null value
     * to 0, so it stays consistent with equals.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (this.value != null) {
                return this.value.equals(((Item) o).value);
            } else {
                if (((Item) o).value == null) {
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
        return this.value != null ? this.value.hashCode() : 0;
    }
}
