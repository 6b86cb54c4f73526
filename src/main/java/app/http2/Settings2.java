/*
 * Stores HTTP/2 settings as values indexed by id, with a bitmask recording which ids have been
 * assigned. The named getters return the stored value when that id's bit is set and a default
 * otherwise. merge copies only the ids set in another instance, and clear resets both the mask and
 * the values.
 */
package app.http2;

import java.util.Arrays;

public final class Settings2 {
    static final int ENABLE_PUSH = 2;
    static final int MAX_CONCURRENT_STREAMS = 4;
    static final int INITIAL_WINDOW_SIZE = 7;
    static final int MAX_FRAME_SIZE = 5;

    /** Bitfield of which ids have values. */
    private int set;

    /** Values by id. */
    private final int[] values = new int[10];

    void clear() {
        set = 0;
        Arrays.fill(values, 0);
    }

    void merge(final Settings2 other) {
        for (int i = 0; i < 10; i++) {
            if (!other.isSet(i)) {
                continue;
            }
            set(i, other.get(i));
        }
    }

    /**
     * Ids outside 0..9 are ignored and the instance is returned unchanged. Otherwise the id's bit
     * is set and the value stored, so set(4, 100) makes isSet(4) true and raises size by one if
     * bit 4 was clear.
     */
    Settings2 set(final int id, final int value) {
        if (id < 0 || id >= values.length) {
            return this;
        }
        final int mask = 1 << id;
        set |= mask;
        values[id] = value;
        return this;
    }

    /**
     * Reads the array without checking the bit, so an id never set returns 0.
     */
    int get(final int id) {
        return values[id];
    }

    int getEnablePush() {
        return ((set & (1 << ENABLE_PUSH)) != 0) ? values[ENABLE_PUSH] : (-1);
    }

    int getInitialWindowSize() {
        return ((set & (1 << INITIAL_WINDOW_SIZE)) != 0) ? values[INITIAL_WINDOW_SIZE]
                : 65535;
    }

    int getMaxConcurrentStreams(final int defaultvalue) {
        return ((set & (1 << MAX_CONCURRENT_STREAMS)) != 0) ? values[MAX_CONCURRENT_STREAMS] : defaultvalue;
    }

    int getMaxFrameSize(final int defaultValue) {
        return ((set & (1 << MAX_FRAME_SIZE)) != 0) ? values[MAX_FRAME_SIZE] : defaultValue;
    }

    boolean isSet(final int id) {
        final int mask = 1 << id;
        return (set & mask) != 0;
    }

    /**
     * Counts the set bits, i.e. how many distinct ids currently hold values.
     */
    int size() {
        return Integer.bitCount(set);
    }
}
