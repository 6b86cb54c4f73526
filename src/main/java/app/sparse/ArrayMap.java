/*
 * A java.util.Map over SimpleArrayMap that stores keys and values interleaved in one backing
 * array. The key set, entry set and values collection are created on demand by one MapCollections
 * adapter, and every read or write through them is routed back to this map's own lookup, put,
 * remove and set-value methods. The views therefore reflect and change this map directly.
 */
package app.sparse;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {
    MapCollections<K, V> collections;

    public ArrayMap() {
    }

    /**
     * Builds the adapter on first use and caches it in the field, so keySet, entrySet and values
     * all share one adapter instead of each allocating its own.
     */
    private MapCollections<K, V> getCollections() {
        if (this.collections == null) {
            this.collections = new MapCollections<K, V>() {
                @Override
                protected void clearMap() {
                    ArrayMap.this.clear();
                }

                // keys and values are stored interleaved in one array
                @Override
                protected Object elementAt(int index, int offset) {
                    // A pair at index i occupies slots 2i and 2i+1, and offset chooses the slot
                    // within the pair: index 2 with offset 1 reads array[5].
                    return ArrayMap.this.array[(index << 1) + offset];
                }

                @Override
                protected Map<K, V> getMap() {
                    return ArrayMap.this;
                }

                @Override
                protected int getSize() {
                    return ArrayMap.this.size;
                }

                @Override
                protected int indexOfKey(Object key) {
                    return ArrayMap.this.indexOfKey(key);
                }

                @Override
                protected int indexOfValue(Object value) {
                    return ArrayMap.this.indexOfValue(value);
                }

                @Override
                protected void putEntry(K key, V value) {
                    ArrayMap.this.put(key, value);
                }

                @Override
                protected void removeAt(int index) {
                    ArrayMap.this.removeAt(index);
                }

                @Override
                protected V setValueAt(int index, V value) {
                    return ArrayMap.this.setValueAt(index, value);
                }
            };
        }
        return this.collections;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Reserves room once for the worst case, where no incoming key is already present, so the
        // puts below do not grow the array step by step. Keys that are already present overwrite
        // their values and leave the spare room unused.
        this.ensureCapacity(this.size + map.size());
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    public ArrayMap(int capacity) {
        super(capacity);
    }

    public ArrayMap(SimpleArrayMap<K, V> simpleArrayMap) {
        super(simpleArrayMap);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return this.getCollections().getEntrySet();
    }

    @Override
    public Set<K> keySet() {
        return this.getCollections().getKeySet();
    }

    public boolean removeAll(Collection<?> collection) {
        // The removal is done by the shared static helper in MapCollections against this map, not
        // through the cached adapter.
        return MapCollections.removeAll(this, collection);
    }

    @Override
    public Collection<V> values() {
        return this.getCollections().getValues();
    }
}
