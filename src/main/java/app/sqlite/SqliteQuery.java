/*
 * Pairs SQL text with a bindTo step that supplies its arguments to a SqliteStatementBinder.
 */
package app.sqlite;

public interface SqliteQuery {
    String getSql();

    void bindTo(SqliteStatementBinder statementBinder);
}
