/*
 * A statement that takes bound arguments and runs either as an update/delete returning an int or
 * as an insert returning a long.
 */
package app.sqlite;

public interface SqliteStatement extends SqliteStatementBinder {
    int executeUpdateDelete();

    long executeInsert();
}
