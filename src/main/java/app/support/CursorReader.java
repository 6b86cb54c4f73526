/*
 * Wraps an Android Cursor to read single columns by name with defaults and to copy rows into
 * ContentValues. The static helpers run a QueryBuilder query against a BaseProvider, convert
 * either the first row or every row, and close the cursor in every case. On any exception they log
 * a warning and return null or an empty list instead of throwing.
 */
package app.support;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.io.IoUtils;
import app.provider.proxy.BaseProvider;
import query.QueryBuilder;

public class CursorReader {
  private final static Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.CursorTool");
  private Cursor cursor;

  public CursorReader(Cursor cursor) {
    this.cursor = cursor;
  }

  public static ContentValues readFirstRow(BaseProvider provider, QueryBuilder.Query query) {

    Cursor cursor = null;

    try {
      cursor = query.query(provider);
      // Only the row the cursor lands on first is converted; an empty result returns null.
      if (cursor.moveToNext()) {
        return new CursorReader(cursor).toContentValues();
      } else return null;
    } catch (Exception e) {
      log.warn("Reading first row failed.", e);
      return null;
    } finally {
      IoUtils.closeQuietly(cursor);
    }
  }

  /**
   * Reads all rows returned by the query.
   *
   * @return all rows as content values, or an empty list if the query failed
   */
  public static List readAllRows(BaseProvider provider, QueryBuilder.Query query) {
    Cursor cursor = null;

    try {
      cursor = query.query(provider);
      // readRows closes the cursor itself; the finally block then closes it again quietly.
      return new CursorReader(cursor).readRows();
    } catch (Exception e) {
      log.warn("Reading rows failed.", e);
      return new ArrayList();
    } finally {
      IoUtils.closeQuietly(cursor);
    }
  }

  public int getInt(String columnName) {
    return getIntOrDefault(columnName, 0);
  }

  public int getIntOrDefault(String columnName, int aDefault) {
    // A column absent from the cursor (index -1) and a SQL NULL value both yield the default.
    int columnIndex = cursor.getColumnIndex(columnName);
    if (columnIndex == -1) return aDefault;
    if (cursor.isNull(columnIndex)) return aDefault;
    return cursor.getInt(columnIndex);
  }

  public long getLong(String columnName) {
    int columnIndex = cursor.getColumnIndex(columnName);
    // A missing column gives 0 rather than an exception.
    return columnIndex == -1 ? 0 : cursor.getLong(columnIndex);
  }

  public String getString(String columnName) {
    int columnIndex = cursor.getColumnIndex(columnName);
    // A missing column gives null.
    return columnIndex == -1 ? null : cursor.getString(columnIndex);
  }

  public List readRows() {
    try {
      long time = System.currentTimeMillis();
      List rows = new LinkedList();
      // Iterates from the cursor's current position, so rows already passed are not read; the
      // cursor is closed afterwards, even on failure.
      while (cursor.moveToNext()) {
        rows.add(toContentValues());
      }
      log.debug("Conversion of cursor took: {}ms with {} results.", (System.currentTimeMillis() - time), rows.size());
      return rows;
    } finally {
      IoUtils.closeQuietly(cursor);
    }
  }

  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();

    for (int i = 0; i < cursor.getColumnCount(); i++) {
      String name = cursor.getColumnName(i);
      // Only float, integer and string columns are copied. NULL and blob columns are left out, so
      // an absent key can also mean a NULL value.
      int cursorType = cursor.getType(i);
      if (cursorType == Cursor.FIELD_TYPE_FLOAT) {
        values.put(name, cursor.getDouble(i));
      } else if (cursorType == Cursor.FIELD_TYPE_INTEGER) {
        values.put(name, cursor.getLong(i));
      } else if (cursorType == Cursor.FIELD_TYPE_STRING) {
        values.put(name, cursor.getString(i));
      }
    }
    return values;
  }
}
