/*
 * Declares the database operations the app uses: transactions, raw SQL execution, updates, queries
 * (optionally cancellable), compiled statements, attaching databases and state checks. Queries
 * arrive as SqliteQuery objects that supply their SQL and bind their own arguments. The interface
 * extends Closeable, so it can be closed through the standard interface.
 */
package app.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabaseApi extends Closeable {
    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    void beginTransactionNonExclusive();

    void execSql(String sql, Object[] bindArgs);

    int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs);

    Cursor query(SqliteQuery sqliteQuery);

    Cursor rawQuery(String sql);

    Cursor queryWithSignal(SqliteQuery sqliteQuery, CancellationSignal cancellationSignal);

    List getAttachedDbs();

    SqliteStatement compileStatement(String sql);

    void attachDatabase(String path);

    String getPath();

    boolean inTransaction();

    boolean isOpen();

    boolean isDbLockedByCurrentThread();
}
