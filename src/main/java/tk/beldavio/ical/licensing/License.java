/*
 * Holds a license record parsed from a JSON object, keeping the raw JSON text next to the typed
 * fields so toJson can hand back the exact input. fillFromJSON must run before any other method,
 * because until then the dates and the JSON string are null.
 */
package tk.beldavio.ical.licensing;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonFillable;

public class License implements JsonFillable
{
    private String clientId;
    private Date created;
    private Date intrial;
    private String json;
    private int type;

    @Override
    public void fillFromJSON(JSONObject data) throws JSONException
    {
        // The text is captured first, so a JSONException on a later key leaves json set while the
        // remaining fields keep their old values.
        this.json = data.toString();
        this.created = new Date(data.getLong("created"));
        this.type = data.getInt("type");
        this.clientId = data.getString("clientId");
        // Both dates are read as epoch milliseconds via getLong.
        this.intrial = new Date(data.getLong("intrial"));
    }

    public String getClientId()
    {
        return clientId;
    }

    public Date getTrialEnd()
    {
        return intrial;
    }

    public int getType()
    {
        return type;
    }

    public boolean inTrial()
    {
        // True while the trial end is still in the future; for example, intrial one hour ahead of
        // now gives true, and one hour behind gives false.
        return this.intrial.getTime() > System.currentTimeMillis();
    }

    public boolean isPremium()
    {
        // Any positive type counts as premium; zero or a negative value does not.
        return type > 0;
    }

    public String toJson()
    {
        return json.toString();
    }
}
