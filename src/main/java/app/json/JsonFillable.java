/*
 * Contract for objects that fill their own state from a JSON object.
 */
package app.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonFillable {
    void fillFromJSON(
            JSONObject json
    ) throws JSONException;
}
