/*
 * Passes ContentValues through Java object streams by writing them as a plain HashMap of key to
 * value, and rebuilds them from such a map on read. A null ContentValues is written as a null map
 * and read back as null. Reader and writer therefore have to be used as a pair at the same
 * position in the stream.
 */
package app.support;

import android.content.ContentValues;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class ContentValuesSerializer {

    @SuppressWarnings("unchecked")
    public static ContentValues readContentValues(final ObjectInputStream input) throws
            IOException,
            ClassNotFoundException {
        // The cast is unchecked, so an object in the stream that is not a Map fails here with a
        // ClassCastException.
        Map<String, Object> map = (Map<String, Object>) input.readObject();
        if (map == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        // Each value is dispatched by its runtime type to the matching put overload. A value of
        // any other type, including a null value, matches no branch and is dropped, so a key
        // stored with null disappears after a round trip.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            final String key = entry.getKey();
            if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else if (value instanceof Byte) {
                values.put(key, (Byte) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Short) {
                values.put(key, (Short) value);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            }
        }
        return values;
    }

    public static void writeContentValues(ContentValues content, ObjectOutputStream out) throws IOException {

        Map<String, Object> map = null;
        if (content != null) {
            map = new HashMap<>();
            // Values are put into the map as they are, so writeObject succeeds only if every value
            // is serializable.
            for (Map.Entry<String, Object> entry : content.valueSet()) {
                map.put(entry.getKey(),
                        entry.getValue());
            }
        }

        out.writeObject(map);
    }
}
