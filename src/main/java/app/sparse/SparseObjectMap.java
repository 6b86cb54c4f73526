/*
 * Maps int keys to objects using two parallel arrays kept sorted by key and searched by binary
 * search. A slot whose value is DELETED_MARKER counts as absent, and put reuses such a slot in
 * place. When needsCompaction is set, compact slides the live entries down. The index-based
 * accessors compact first, so indexes cover live entries only.
 */
package app.sparse;

public class SparseObjectMap implements Cloneable {
    /**
     * The marker is compared by identity, so null can still be stored as a real value.
     */
    private static final Object DELETED_MARKER = new Object();
    private boolean needsCompaction = false;
    private int size;
    private int[] keys;
    private Object[] values;

    public SparseObjectMap() {
        this(10);
    }

    /**
     * Two-index pass: paddingUsed is the next write slot. Example: values [A, DEL, B] become [A,
     * B, null] with size 2, and key order is kept.
     */
    private void compact() {
        int n = this.size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int paddingUsed = 0;
        for(int i = 0; i < n; ++i) {
            Object value = values[i];
            if(value != DELETED_MARKER) {
                if(i != paddingUsed) {
                    keys[paddingUsed] = keys[i];
                    values[paddingUsed] = value;
                    // Clears the old slot so the array keeps no extra reference.
                    values[i] = null;
                }

                ++paddingUsed;
            }
        }

        this.needsCompaction = false;
        this.size = paddingUsed;
    }

    public void append(int key, Object value) {
        // Fast path: a key above the current last key goes at the end without a search. Example:
        // with keys [3, 7], appending 9 lands at index 2, while appending 5 goes through put.
        if(this.size != 0 && key <= this.keys[this.size - 1]) {
            this.put(key, value);
        } else {
            // Compacts only when the arrays are full, to free space before growing them.
            if(this.needsCompaction && this.size >= this.keys.length) {
                this.compact();
            }

            int pos = this.size;
            if(pos >= this.keys.length) {
                int n = ContainerHelpers.idealIntArraySize(pos + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                this.keys = nkeys;
                this.values = nvalues;
            }

            this.keys[pos] = key;
            this.values[pos] = value;
            this.size = pos + 1;
        }
    }

    public void clear() {
        int n = this.size;
        Object[] values = this.values;

        for(int i = 0; i < n; ++i) {
            values[i] = null;
        }

        this.size = 0;
        this.needsCompaction = false;
    }

    /**
     * The object is copied first, then the arrays are cloned, so later inserts into the clone
     * leave the original's arrays alone. The value objects themselves are shared.
     */
    public SparseObjectMap clone() {
        SparseObjectMap clone = null;

        try {
            clone = (SparseObjectMap)super.clone();
            clone.keys = (int[])this.keys.clone();
            clone.values = (Object[])this.values.clone();
        } catch(CloneNotSupportedException e) {
            throw new AssertionError(e);
        }

        return clone;
    }

    public Object get(int key) {
        return this.getOrDefault(key, (Object) null);
    }

    /**
     * The binary search covers only the first size keys. A miss or a marked slot yields the
     * supplied default.
     */
    public Object getOrDefault(int key, Object valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        Object value;
        if(i >= 0 && (value = this.values[i]) != DELETED_MARKER) {
            valueIfKeyNotFound = value;
        }

        return valueIfKeyNotFound;
    }

    /**
     * Values are matched by identity (==), not equals. The returned index refers to the compacted
     * order.
     */
    public int indexOfValue(Object value) {
        if(this.needsCompaction) {
            this.compact();
        }

        for(int i = 0; i < this.size; ++i) {
            if(this.values[i] == value) {
                return i;
            }
        }

        return -1;
    }

    public int keyAt(int index) {
        if(this.needsCompaction) {
            this.compact();
        }

        return this.keys[index];
    }

    public void put(int key, Object value) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if(i >= 0) {
            this.values[i] = value;
        } else {
            // ~i is the insertion point. Example: with keys [2, 5, 9], key 6 gives ~2, so i is 2.
            i = ~i;
            int n;
            // A marked slot at the insertion point holds a key above the new one, with a smaller
            // key before it, so overwriting it keeps the keys sorted.
            if(i < this.size && this.values[i] == DELETED_MARKER) {
                this.keys[i] = key;
                this.values[i] = value;
            } else {
                if(this.needsCompaction && this.size >= this.keys.length) {
                    this.compact();
                    // Compaction shifts indexes, so the insertion point must be searched again.
                    i = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
                }

                n = this.size;
                if(n >= this.keys.length) {
                    int n1 = ContainerHelpers.idealIntArraySize(n + 1);
                    int[] nkeys = new int[n1];
                    Object[] nvalues = new Object[n1];
                    System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                    this.keys = nkeys;
                    this.values = nvalues;
                }

                // Shifts the tail right by one to open slot i.
                if(this.size - i != 0) {
                    System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                    System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
                }

                this.keys[i] = key;
                this.values[i] = value;
                ++this.size;
            }
        }

    }

    public int size() {
        if(this.needsCompaction) {
            this.compact();
        }

        return this.size;
    }

    public Object valueAt(int index) {
        if(this.needsCompaction) {
            this.compact();
        }

        return this.values[index];
    }

    public String toString() {
        // size() compacts first, so the loop can read this.size directly. The builder starts at
        // about 28 characters per entry.
        if(this.size() <= 0) {
            return "{}";
        } else {
            StringBuilder buffer = new StringBuilder(this.size * 28);
            buffer.append('{');

            for(int i = 0; i < this.size; ++i) {
                if(i > 0) {
                    buffer.append(", ");
                }

                int key = this.keyAt(i);
                buffer.append(key);
                buffer.append('=');
                Object value = this.valueAt(i);
                // Printing the map inside itself would recurse, so a placeholder is printed
                // instead.
                if(value != this) {
                    buffer.append(value);
                } else {
                    buffer.append("(this Map)");
                }
            }

            buffer.append('}');
            return buffer.toString();
        }
    }

    public SparseObjectMap(int initialCapacity) {
        // A capacity of 0 uses the shared empty arrays, and the first insert grows them.
        if(initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_INTS;
            this.values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            int n = ContainerHelpers.idealIntArraySize(initialCapacity);
            this.keys = new int[n];
            this.values = new Object[n];
        }
    }
}
