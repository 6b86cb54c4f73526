/*
 * Binds typed values to a statement's positional parameters, with one method per SQL value type,
 * and can be closed when done.
 */
package app.sqlite;

import java.io.Closeable;

public interface SqliteStatementBinder extends Closeable {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindString(int index, String value);

    void bindDouble(int index, double value);

    void bindBlob(int index, byte[] value);
}
