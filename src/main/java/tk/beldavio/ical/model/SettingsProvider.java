package tk.beldavio.ical.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

@SuppressWarnings("WeakerAccess")
public class SettingsProvider extends ContentProvider {
    /**
     * Returns the stored value cast according to type, or defaultValue in three cases: the key is
     * absent, the type matches no case, or anything throws (for example a null cursor). A boolean
     * arrives from query as the int 1 or 0 and is turned back into true or false here.
     */
    public static Object get(Context context, String preferenceKey, String type,
            Object defaultValue) {
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = generateKeyUri(context, preferenceKey);

            // the requested type is passed as selection
            cursor = resolver.query(uri, null, type, null, null);

            // An absent key yields a cursor with no rows, so moveToNext is false and the default
            // is returned.
            if (cursor.moveToNext()) {
                switch (type) {
                    case "int": {
                        return cursor.getInt(0);
                    }
                    case "long": {
                        return cursor.getLong(0);
                    }
                    case "float": {
                        return cursor.getFloat(0);
                    }
                    case "boolean": {
                        return cursor.getInt(0) > 0;
                    }
                    case "String": {
                        return cursor.getString(0);
                    }
                }
            }
        } catch (Exception e) {
            return defaultValue;
        } finally {
            // Runs on every path, including the returns inside the switch and the catch, so the
            // cursor is closed each time.
            close(cursor);
        }

        return defaultValue;
    }

    public static int delete(Context context,
            String preferenceKey) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = generateKeyUri(context, preferenceKey);

        return resolver.delete(uri, null, null);
    }

    /**
     * Puts the value into ContentValues using the boxed class that matches type; the cast throws
     * ClassCastException if they differ, e.g. an Integer passed with "long". An unknown type
     * stores only the "type" column, and the provider then writes nothing.
     */
    public static Uri insert(Context context,
            String preferenceKey, String type,
            Object value) {
        ContentValues values = new ContentValues();
        values.put("type", type);

        switch (type) {
            case "int": {
                values.put("value", ((Integer) value).intValue());
                break;
            }
            case "long": {
                values.put("value", ((Long) value).longValue());
                break;
            }
            case "float": {
                values.put("value", ((Float) value).floatValue());
                break;
            }
            case "boolean": {
                values.put("value", ((Boolean) value).booleanValue());
                break;
            }
            case "String": {
                values.put("value", (String) value);
                break;
            }
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = generateKeyUri(context, preferenceKey);

        return resolver.insert(uri, values);
    }

    private static void close(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static Uri generateKeyUri(Context context, String key) {
        return Uri.withAppendedPath(Uri.parse("content://" + getAuthority(context)), key);
    }

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".settingsprovider";
    }

    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        PreferencesGen preferences = PreferencesGen.getInstance(getContext());
        String key = uri.getLastPathSegment();

        SharedPreferences.Editor editor = preferences.shared.edit().remove(key);
        preferences.commit(editor);

        return 1;
    }

    @Override
    public String getType(Uri arg0) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A type string matching no case falls through the switch, so nothing is written but the
        // URI is still returned; putX overwrites an existing key.
        PreferencesGen preferences = PreferencesGen.getInstance(getContext());
        String type = values.getAsString("type");
        String key = uri.getLastPathSegment();

        SharedPreferences.Editor editor = preferences.shared.edit();

        switch (type) {
            case "int": {
                preferences.commit(editor.putInt(key,
                        values.getAsInteger("value")));
                break;
            }
            case "long": {
                preferences.commit(editor.putLong(key,
                        values.getAsLong("value")));
                break;
            }
            case "float": {
                preferences.commit(editor.putFloat(key,
                        values.getAsFloat("value")));
                break;
            }
            case "boolean": {
                preferences.commit(editor.putBoolean(key,
                        values.getAsBoolean("value")));
                break;
            }
            case "String": {
                preferences.commit(editor.putString(key,
                        values.getAsString("value")));
                break;
            }
        }

        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] arg1, String param, String[] arg3, String arg4) {
        Preferences prefs = PreferencesGen.getInstance(getContext());
        MatrixCursor mc = new MatrixCursor(new String[]{"value"});

        if (TextUtils.equals(param, "init")) {
            prefs.init(getContext());
            return mc;
        }

        String key = uri.getLastPathSegment();

        // A missing key gives a cursor with no rows, which get treats as a request for its
        // default.
        if (!prefs.shared.contains(key)) {
            return mc;
        }

        MatrixCursor.RowBuilder rb = mc.newRow();

        switch (param) {
            case "int": {
                rb.add(Integer.valueOf(prefs.shared.getInt(key, 0)));
                break;
            }

            case "long": {
                rb.add(Long.valueOf(prefs.shared.getLong(key, 0)));
                break;
            }

            case "float": {
                rb.add(Float.valueOf(prefs.shared.getFloat(key, 0)));
                break;
            }

            case "boolean": {
                // Booleans travel as 1 or 0 because get reads them with getInt and tests for a
                // value above 0.
                rb.add(Integer.valueOf(prefs.shared.getBoolean(key, false) ? 1 : 0));
                break;
            }

            case "String": {
                rb.add(prefs.shared.getString(key, null));
            }
        }

        return mc;
    }

    @Override
    public int update(Uri tmp, ContentValues values, String arg2, String[] arg3) {
        return 0;
    }

}
