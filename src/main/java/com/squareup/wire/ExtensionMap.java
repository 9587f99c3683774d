package com.squareup.wire;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A sorted extension map.
 * <p/>
 * The tags in this object must be in increasing sorted order. The map is implemented as an array called {@link #data},
 * containing the keys at {@code i} and their values at {@code size + i}.
 */
final class ExtensionMap<T extends ExtendableMessage<?>> {
    private static final int INITIAL_SIZE = 1;

    /**
     * Keys occupy [0, size) in sorted order and values occupy [size, 2*size). Slots past 2*size
     * are spare capacity and are ignored by equals and hashCode.
     */
    private Object[] data;
    private int size;

    /**
     * Creates a new ExtensionMap with an initial key value pair.
     */
    public <E> ExtensionMap(Extension<T, E> key, E value) {
        // Create an array large enough for one key-value pair.
        data = new Object[2 * INITIAL_SIZE];
        data[0] = key;
        data[1] = value;
        size = 1;
    }

    /**
     * Creates a copy of {@code other}.
     */
    public ExtensionMap(ExtensionMap<T> other) {
        // The array clone is shallow, so both maps share value objects, but later puts do not
        // affect each other.
        this.data = other.data.clone();
        this.size = other.size;
    }

    /**
     * Gets the number of extensions in this map.
     */
    public int size() {
        return size;
    }

    /**
     * Gets the extension at this index.
     */
    public Extension<T, ?> getExtension(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("" + index);
        }
        return (Extension<T, ?>) data[index];
    }

    /**
     * Gets the value at this index.
     */
    public Object getExtensionValue(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("" + index);
        }
        return data[size + index];
    }

    /**
     * Gets a list of the extensions.
     */
    public List<Extension<T, ?>> getExtensions() {
        List<Extension<T, ?>> extensionList = new ArrayList<Extension<T, ?>>(size);
        for (int i = 0; i < size; i++) {
            // Ugly, but type-safe due to match of objects in put().
            extensionList.add((Extension<T, ?>) data[i]);
        }
        return Collections.unmodifiableList(extensionList);
    }

    /**
     * Gets the value associated with the {@code key}.
     */
    @SuppressWarnings("unchecked")
    public <E> E get(Extension<T, E> key) {
        // binarySearch uses the keys' natural ordering, so Extension keys must be mutually
        // comparable. A null result also comes from a stored null value.
        int index = Arrays.binarySearch(data, 0, size, key);
        if (index < 0) {
            return null;
        } else {
            return (E) data[size + index];
        }
    }

    /**
     * Adds a key-value pair to the map replacing the previous value.
     */
    public <E> void put(Extension<T, E> key, E value) {
        int index = Arrays.binarySearch(data, 0, size, key);
        if (index >= 0) {
            data[size + index] = value;
        } else {
            // A miss returns -(insertionPoint + 1). With keys [a, c], putting b gives -2 and
            // insertion point 1.
            insert(key, value, -(index + 1));
        }
    }

    /**
     * Inserts a new key-value pair at {@code insertionPoint}, where the {@code insertionPoint} is the index of the key in
     * the key array.
     * <p/>
     * If the table is too small, a new larger table is allocated before inserting the entry.
     */
    private <E> void insert(Extension<T, E> key, E value, int insertionPoint) {
        Object[] newData = data;

        // Check if a new array must be allocated
        if (data.length < 2 * (size + 1)) {
            newData = new Object[2 * data.length];

            // Copy the keys before the insertion point.
            System.arraycopy(data, 0, newData, 0, insertionPoint);
        }

        // Shift the keys and values so that the new key and value fit in at their positions.
        if (insertionPoint < size) {
            // Values after the insertion point move by 2 and must go first. The next copy shifts
            // keys from the insertion point and the earlier values by 1, and would overwrite them
            // when data is not reallocated.
            System.arraycopy(data, size + insertionPoint, newData, size + insertionPoint + 2, size - insertionPoint);
            System.arraycopy(data, insertionPoint, newData, insertionPoint + 1, size);
        } else {
            System.arraycopy(data, size, newData, size + 1, size);
        }

        size++;

        data = newData;

        data[insertionPoint] = key;
        data[size + insertionPoint] = value;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ExtensionMap)) {
            return false;
        }

        ExtensionMap<?> other = (ExtensionMap<?>) o;
        if (size != other.size) {
            return false;
        }

        // Test keys and values
        for (int i = 0; i < 2 * size; i++) {
            // Comparing positions works because sorted keys make the layout identical for equal
            // maps.
            if (!data[i].equals(other.data[i])) {
                return false;
            }
        }

        return true;
    }

    @Override public int hashCode() {
        int result = 0;

        for (int i = 0; i < 2 * size; i++) {
            result = result * 37 + data[i].hashCode();
        }

        return result;
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{");
        String separator = "";
        for (int i = 0; i < size; i++) {
            result.append(separator);
            result.append(getExtension(i).getTag());
            result.append("=");
            result.append(getExtensionValue(i));
            separator = ", ";
        }
        result.append("}");
        return result.toString();
    }
}
