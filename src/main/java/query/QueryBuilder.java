/*
 * Builds content provider requests step by step. Condition methods grow a selection string with ?
 * placeholders and add one matching argument per placeholder, while other setters hold the uri,
 * projection, sort order and insert or update values. build copies this state into a Query, which
 * runs delete, insert, query or update against a BaseProvider or becomes a
 * ContentProviderOperation for batches. Conditions are joined in call order, so whereEquals must
 * come first and each andGroupEquals needs a later endGroup.
 */
package query;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.provider.proxy.BaseProvider;
import app.support.CalendarUris;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

public class QueryBuilder {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.tools.query.QueryBuilder");
    /**
     * The selection text and selectionArgs stay in step: each appended ? adds exactly one
     * argument, in the same order.
     */
    private StringBuilder selection = new StringBuilder();
    private List selectionArgs = new LinkedList();
    private String sortOrder;
    private String[] projection;
    private Uri uri;
    private ContentValues values;

    public QueryBuilder() {
    }

    public QueryBuilder(Uri uri) {
        this.uri = uri;
    }

    /**
     * Targets a single row by appending the id to the given uri.
     */
    public QueryBuilder(Uri originalUri, long id) {
        this.uri = CalendarUris.appendId(originalUri, id);
    }

    private void appendEqualsCondition(String key, String connector, Object value) {
        appendCondition(key, connector, value, "=");
    }

    /**
     * Appends connector, key, operator and a placeholder, so andCondition("dtstart", 100L, ">")
     * adds " AND dtstart > ?" with the argument "100". Non-string values are passed as their
     * toString text, and null stays a null argument.
     */
    private void appendCondition(String key, String connector, Object value, String operator) {
        selection.append(connector).append(key).append(" ").append(operator).append(" ").append("?");
        if (value instanceof String) {
            selectionArgs.add((String) value);
        } else if (value != null) {
            selectionArgs.add(value.toString());
        } else {
            selectionArgs.add(null);
        }

    }

    /**
     * The ContentValues object is created on the first put and shared by later puts; it is used
     * only for insert and update.
     */
    public QueryBuilder putLong(String key, long value) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put(key, value);
        return this;
    }

    public QueryBuilder putString(String key, String value) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put(key, value);

        return this;
    }


    /**
     * The condition text is inserted verbatim as the operator, so it must be a valid SQL
     * comparison such as ">" or "<=".
     */
    public QueryBuilder andCondition(String key, Object value, String condition) {
        appendCondition(key, " AND ", value, condition);
        return this;
    }

    public QueryBuilder andEquals(String key, Object value) {
        appendEqualsCondition(key, " AND ", value);
        return this;
    }

    /**
     * Opens a parenthesis that endGroup must close. For example, whereEquals("a",
     * 1).andGroupEquals("b", 2).orEquals("c", 3).endGroup() gives "a = ? AND ( b = ? OR c = ?)"
     * with the arguments "1", "2" and "3".
     */
    public QueryBuilder andGroupEquals(String key, Object value) {
        appendEqualsCondition(key, " AND ( ", value);
        return this;
    }

    /**
     * With no conditions the selection is an empty string. The ContentValues object is handed over
     * by reference, so later puts on this builder also change the built Query.
     */
    public Query build() {
        Query q = new Query();
        q.setUri(q, this.uri);
        q.setProjection(q, this.projection);
        q.setSelection(q, this.selection.toString());
        q.setSelectionArgs(q, (String[]) this.selectionArgs.toArray(new String[this.selectionArgs.size()]));
        q.setSortOrder(q, this.sortOrder);
        q.setValues(q, this.values);
        // Only the selection text is logged, not the argument values.
        LOG.debug("Query selection: {}", this.selection);
        return q;
    }

    public QueryBuilder orEquals(String key, Object value) {
        this.appendEqualsCondition(key, " OR ", value);
        return this;
    }

    /**
     * Adds no connector, so it belongs first; every later condition needs an and or or method.
     */
    public QueryBuilder whereEquals(String key, Object value) {
        this.appendEqualsCondition(key, "", value);
        return this;
    }

    /**
     * Closes the group begun by andGroupEquals; nothing checks that the parentheses balance.
     */
    public QueryBuilder endGroup() {
        this.selection.append(")");
        return this;
    }

    /**
     * Builds a fresh Query on each call, so delete and query reflect the builder's state at that
     * moment.
     */
    public int delete(BaseProvider provider) {
        return this.build().delete(provider);
    }

    public Cursor query(BaseProvider provider) {
        return this.build().query(provider);
    }

    public QueryBuilder setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Alias for setProjection.
     */
    public QueryBuilder columns(String... columns) {
        return this.setProjection(columns);
    }

    public QueryBuilder setProjection(String... projection) {
        this.projection = projection;
        return this;
    }

    /**
     * Alias for whereEquals.
     */
    public QueryBuilder where(String key, Object value) {
        return this.whereEquals(key, value);
    }

    /**
     * Replaces any values collected by putLong or putString.
     */
    public QueryBuilder setValues(ContentValues values) {
        this.values = values;
        return this;
    }

    public QueryBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Snapshot of one request, filled only through the static setters that build calls; each
     * operation reads just the fields it needs.
     */
    public class Query {

        private String[] projection;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;
        private ContentValues values;
        private Uri uri;

        static void setValues(QueryBuilder.Query query, ContentValues values) {
            query.values = values;
        }

        static void setSortOrder(QueryBuilder.Query query, String sortOrder) {
            query.sortOrder = sortOrder;
        }

        static void setProjection(QueryBuilder.Query query, String[] projection) {
            query.projection = projection;
        }

        static void setSelection(QueryBuilder.Query query, String selection) {
            query.selection = selection;
        }

        static void setSelectionArgs(QueryBuilder.Query query, String[] selectionArgs) {
            query.selectionArgs = selectionArgs;
        }

        static void setUri(Query q, Uri uri) {
            q.uri = uri;
        }

        /**
         * Delete uses the uri and selection; projection, sort order and values are ignored.
         */
        public int delete(BaseProvider provider) {
            return provider.delete(this.uri, this.selection, this.selectionArgs);
        }

        /**
         * Insert uses only the uri and values; any selection is ignored.
         */
        public Uri insert(BaseProvider provider) {
            return provider.insert(this.uri, this.values);
        }

        public Cursor query(BaseProvider provider) {
            return provider.query(this.uri, this.projection, this.selection, this.selectionArgs, this.sortOrder);
        }

        /**
         * Update writes the values to the rows matched by the selection.
         */
        public int update(BaseProvider provider) {
            return provider.update(this.uri, this.values, this.selection, this.selectionArgs);
        }

        /**
         * Without a provider, the platform ContentProviderOperation factory is used.
         */
        public ContentProviderOperation toDeleteOperation() {
            return this.toDeleteOperation((BaseProvider) null);
        }

        public ContentProviderOperation toDeleteOperation(BaseProvider provider) {
            return this.newDeleteBuilder(provider).build();
        }

        public ContentProviderOperation toInsertOperation(BaseProvider provider) {
            return this.newInsertBuilder(provider).build();
        }

        public ContentProviderOperation toUpdateOperation() {
            return this.toUpdateOperation((BaseProvider) null);
        }

        public ContentProviderOperation toUpdateOperation(BaseProvider provider) {
            return this.newUpdateBuilder(provider).build();
        }

        /**
         * A provider, when given, creates the builder for the uri; otherwise the platform factory
         * does.
         */
        public ContentProviderOperation.Builder newDeleteBuilder(BaseProvider provider) {
            ContentProviderOperation.Builder builder;
            if (provider != null) {
                builder = provider.newDeleteBuilder(this.uri);
            } else {
                builder = ContentProviderOperation.newDelete(this.uri);
            }

            // A Query made by build always has a non-null selection, possibly empty, so this
            // branch is taken for it.
            if (this.selection != null) {
                builder.withSelection(this.selection, this.selectionArgs);
            }

            return builder;
        }

        public ContentProviderOperation.Builder newInsertBuilder(BaseProvider provider) {
            ContentProviderOperation.Builder builder;
            if (provider != null) {
                builder = provider.newInsertBuilder(this.uri);
            } else {
                builder = ContentProviderOperation.newInsert(this.uri);
            }

            if (this.values != null) {
                builder.withValues(this.values);
            }

            return builder;
        }

        /**
         * Combines both: the selection chooses rows and the values are written, each added only
         * when non-null.
         */
        public ContentProviderOperation.Builder newUpdateBuilder(BaseProvider provider) {
            ContentProviderOperation.Builder builder;
            if (provider != null) {
                builder = provider.newUpdateBuilder(this.uri);
            } else {
                builder = ContentProviderOperation.newUpdate(this.uri);
            }

            if (this.selection != null) {
                builder.withSelection(this.selection, this.selectionArgs);
            }

            if (this.values != null) {
                builder.withValues(this.values);
            }

            return builder;
        }

    }
}
