/*
 * A map from long keys to objects, kept in two parallel arrays with the keys in ascending order so
 * that lookups use binary search. Deletion only replaces a value with the DELETED marker and sets
 * the garbage flag. Every position-based read (size, keyAt, valueAt, indexOfKey) compacts the
 * arrays first, so positions always count live entries only. put appends cheaply when keys arrive
 * in increasing order and otherwise falls back to insert.
 */
package app.sparse;

public class LongSparseArray implements Cloneable {

    // marks removed slots until the arrays are compacted
    private static final Object DELETED = new Object();
    /**
     * True while at least one used slot still holds DELETED. It is cleared only by gc or clear.
     */
    private boolean garbage = false;
    private long[] keys;
    /**
     * Number of used slots, including any DELETED ones until the next compaction.
     */
    private int count;
    private Object[] values;

    public LongSparseArray() {
        this(10);
    }

    /**
     * Slides live entries down over deleted ones and keeps their order. For example, values [a,
     * DELETED, b] with count 3 become [a, b, null] with count 2. The moved-from slot is nulled so
     * the array stops referencing the object.
     */
    private void gc() {
        int n = this.count;
        int j = 0;
        long[] keys = this.keys;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            Object obj = values[i];
            if (obj != DELETED) {
                if (i != j) {
                    keys[j] = keys[i];
                    values[j] = obj;
                    values[i] = null;
                }
                j++;
            }
        }
        this.garbage = false;
        this.count = j;
    }

    // appends when the key is greater than all present keys, otherwise inserts in sorted order
    public void put(long key, Object value) {
        int n = this.count;
        // A key equal to or below the last one cannot be appended without breaking the ascending
        // order, so insert places it or replaces the existing value.
        if (n != 0 && key <= this.keys[n - 1]) {
            insert(key, value);
            return;
        }
        // When the arrays are full, compacting may free slots and avoid growing them.
        if (this.garbage && this.count >= this.keys.length) {
            gc();
        }
        int index = this.count;
        // Grows to the size chosen by idealLongArraySize and copies every existing slot.
        if (index >= this.keys.length) {
            int newSize = ContainerHelpers.idealLongArraySize(index + 1);
            long[] newKeys = new long[newSize];
            Object[] newValues = new Object[newSize];
            long[] oldKeys = this.keys;
            System.arraycopy(oldKeys, 0, newKeys, 0, oldKeys.length);
            Object[] oldValues = this.values;
            System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
            this.keys = newKeys;
            this.values = newValues;
        }
        this.keys[index] = key;
        this.values[index] = value;
        this.count = index + 1;
    }

    /**
     * Values are nulled so the map no longer holds those objects. Stale keys can stay because
     * count hides them.
     */
    public void clear() {
        int size = this.count;
        Object[] values = this.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        this.count = 0;
        this.garbage = false;
    }

    @Override
    public LongSparseArray clone() {
        try {
            LongSparseArray clone = (LongSparseArray) super.clone();
            clone.keys = (long[]) this.keys.clone();
            clone.values = (Object[]) this.values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Object get(long key, Object valueIfKeyNotFound) {
        // No compaction is needed here: a deleted slot keeps its key, so the search can still land
        // on it, and the DELETED check then reports the key as missing.
        int index = ContainerHelpers.binarySearch(this.keys, this.count, key);
        if (index < 0) {
            return valueIfKeyNotFound;
        }
        Object obj = this.values[index];
        return obj == DELETED ? valueIfKeyNotFound : obj;
    }

    /**
     * Compacts first so the returned position matches what keyAt and valueAt use.
     */
    public int indexOfKey(long key) {
        if (this.garbage) {
            gc();
        }
        return ContainerHelpers.binarySearch(this.keys, this.count, key);
    }

    public long keyAt(int index) {
        if (this.garbage) {
            gc();
        }
        return this.keys[index];
    }

    public void insert(long key, Object value) {
        int found = ContainerHelpers.binarySearch(this.keys, this.count, key);
        if (found >= 0) {
            this.values[found] = value;
            return;
        }
        // The complement turns the negative search result into the insertion point. For keys [10,
        // 30] and key 20, a result of -2 gives index 1.
        int index = ~found;
        int n = this.count;
        // A deleted slot at the insertion point holds a key larger than the new key, and the key
        // before it is smaller, so it can be reused in place without shifting anything.
        if (index < n && this.values[index] == DELETED) {
            this.keys[index] = key;
            this.values[index] = value;
            return;
        }
        if (this.garbage && n >= this.keys.length) {
            gc();
            // Compaction moves entries, so the insertion point is searched again.
            index = ~ContainerHelpers.binarySearch(this.keys, this.count, key);
        }
        if (this.count >= this.keys.length) {
            int newSize = ContainerHelpers.idealLongArraySize(this.count + 1);
            long[] newKeys = new long[newSize];
            Object[] newValues = new Object[newSize];
            long[] oldKeys = this.keys;
            System.arraycopy(oldKeys, 0, newKeys, 0, oldKeys.length);
            Object[] oldValues = this.values;
            System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
            this.keys = newKeys;
            this.values = newValues;
        }
        int size = this.count;
        // Shifts the tail one place to the right in both arrays to open the slot at index.
        if (size - index != 0) {
            long[] keys = this.keys;
            int next = index + 1;
            System.arraycopy(keys, index, keys, next, size - index);
            Object[] values = this.values;
            System.arraycopy(values, index, values, next, this.count - index);
        }
        this.keys[index] = key;
        this.values[index] = value;
        this.count++;
    }

    /**
     * Deletion is lazy: nothing shifts until a later gc, and a missing key is ignored.
     */
    public void delete(long key) {
        int index = ContainerHelpers.binarySearch(this.keys, this.count, key);
        if (index >= 0) {
            Object[] values = this.values;
            if (values[index] != DELETED) {
                values[index] = DELETED;
                this.garbage = true;
            }
        }
    }

    /**
     * Here index is a raw slot position and no compaction runs before it is used.
     */
    public void removeAt(int index) {
        Object[] values = this.values;
        if (values[index] != DELETED) {
            values[index] = DELETED;
            this.garbage = true;
        }
    }

    public int size() {
        if (this.garbage) {
            gc();
        }
        return this.count;
    }

    public Object valueAt(int index) {
        if (this.garbage) {
            gc();
        }
        return this.values[index];
    }

    @Override
    public String toString() {
        // Calling size() also compacts, so the loop over count below sees only live entries.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(this.count * 28);
        sb.append('{');
        for (int i = 0; i < this.count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keyAt(i));
            sb.append('=');
            Object valueAt = valueAt(i);
            // A map that contains itself is printed by name, which avoids endless recursion.
            if (valueAt != this) {
                sb.append(valueAt);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public LongSparseArray(int initialCapacity) {
        // A zero capacity shares the empty arrays, and the first put grows them.
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_LONGS;
            this.values = ContainerHelpers.EMPTY_OBJECTS;
            return;
        }
        int minimumCapacity = ContainerHelpers.idealLongArraySize(initialCapacity);
        this.keys = new long[minimumCapacity];
        this.values = new Object[minimumCapacity];
    }

    public Object get(long key) {
        return get(key, null);
    }
}
