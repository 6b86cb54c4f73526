/*
 * Holds update information read from a JSON object: a required app version and download URL, plus
 * an optional forced URL. fillFromJSON must run before the getters return anything other than
 * defaults.
 */
package tk.beldavio.ical.updater;

import android.text.TextUtils;

import app.json.JsonFillable;

import org.json.JSONException;
import org.json.JSONObject;

public class Update implements JsonFillable{
   private int appVersion;
   private String downloadUrl;

   @Override
   public void fillFromJSON(JSONObject jsonObject) throws JSONException {
      this.appVersion = jsonObject.getInt("app_version");
      this.downloadUrl = jsonObject.getString("download_url");

      // forced_url is optional. When it is absent the field stays null and hasForcedUrl returns
      // false, which it also does for an empty string.
      if(jsonObject.has("forced_url"))
         this.forcedUrl = jsonObject.getString("forced_url");
   }

   public int getAppVersion() {
      return appVersion;
   }

   public String getDownloadUrl() {
      return downloadUrl;
   }

   public String getForcedUrl() {
      return forcedUrl;
   }

   public boolean hasForcedUrl(){
      return !TextUtils.isEmpty(forcedUrl);
   }

   private String forcedUrl;
}
