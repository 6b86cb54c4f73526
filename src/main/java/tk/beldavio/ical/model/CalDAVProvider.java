/*
 * Describes the CalDAV servers offered in account setup. Each entry has a display name, a
 * homepage, a default URL, a URL_TYPE and optionally a URL transformer and username validator.
 * createProviderList builds the fixed list from localized resources, with the custom entry first.
 * The email-based entries derive the server URL from the username and reject usernames that are
 * not email addresses, while the other entries leave both hooks null.
 */
package tk.beldavio.ical.model;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import app.resources.ResourceIds;

public class CalDAVProvider
{
    private String homepage;
    private String name;
    private String url;

    private URL_TYPE urlType;

    private UrlTransformer transformer;
    private InputValidator validator;

    private int experimentalRes;

    /**
     * Entries made through this constructor or the six-argument one get experimentalRes 0 and no
     * transformer or validator unless those are passed.
     */
    private CalDAVProvider(String name, String homepage, String url,
                           URL_TYPE urlType)
    {
        this(name, homepage, url, urlType, 0);
    }

    private CalDAVProvider(String name, String homepage, String url,
                           URL_TYPE urlType, int experimentalRes)
    {
        this.name = name;
        this.homepage = homepage;
        this.url = url;
        this.urlType = urlType;
        this.experimentalRes = experimentalRes;
    }

    /**
     * Chains to the four-argument constructor, so experimentalRes is always 0 here.
     */
    private CalDAVProvider(String name, String homepage, String url,
                           UrlTransformer transformer,
                           InputValidator validator,
                           URL_TYPE urlType)
    {
        this(name, homepage, url, urlType);
        this.transformer = transformer;
        this.validator = validator;
    }

    /**
     * Returns a new mutable list on each call; callers may reorder or filter it without affecting
     * later calls.
     */
    public static List<CalDAVProvider> createProviderList(Resources resources)
    {
        List<CalDAVProvider> providerList = new LinkedList<CalDAVProvider>();

        // The custom entry has neither homepage nor URL, so callers must handle null for both.
        providerList.add(new CalDAVProvider(resources.getString(ResourceIds.caldav_provider_custom), null, null,
                                            URL_TYPE.FULL));

        // Entries whose default URL contains bracketed placeholders to fill in use FULL, while
        // entries with fixed endpoints use NONE.
        providerList.add(new CalDAVProvider(
                "baikal-server.com",
                "http://baikal-server.com",
                "https://[your ip]/baikal/cal.php",
                URL_TYPE.FULL));

        providerList.add(new CalDAVProvider(
                "Dingtalk (Beta)",
                "https://www.dingtalk.com",
                "https://calendar.dingtalk.com/dav/principals",
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "Fastmail.com",
                "https://www.fastmail.com",
                "https://caldav.fastmail.com/dav/",
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "fruux",
                "https://fruux.com",
                "https://dav.fruux.com",
                URL_TYPE.NONE));

        // The three email-based entries pass their base URL both as the default URL and to the
        // transformer, and pair it with a validator whose message comes from resources; the first
        // two share one error string.
        providerList.add(new CalDAVProvider(
                "GMX",
                "https://www.gmx.com",
                "https://caldav.gmx.net/",
                new EmailUrlTransformer("https://caldav.gmx.net/"),
                new EmailUsernameValidator(resources.getString(ResourceIds.caldav_gmx_username_error)),
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "GMX (US)",
                "https://www.gmx.com",
                "https://caldav.gmx.com/",
                new EmailUrlTransformer("https://caldav.gmx.com/"),
                new EmailUsernameValidator(resources.getString(ResourceIds.caldav_gmx_username_error)),
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "iCloud",
                "https://icloud.com",
                "https://caldav.icloud.com",
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "INFOSOFT Disposition",
                "https://isg.ch/softwareentwicklung/infosoft/",
                "https://calsync.infowork.ch/",
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "Medionline",
                "https://www.medionline.ch",
                "https://www.medionline.ch/caldav",
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "Nextcloud",
                "https://nextcloud.com",
                "https://[your ip]/nextcloud/remote.php/caldav/",
                URL_TYPE.FULL));

        providerList.add(new CalDAVProvider(
                "Owncloud",
                "https://owncloud.org",
                "https://[your ip]/owncloud/remote.php/caldav/",
                URL_TYPE.FULL));

        providerList.add(new CalDAVProvider(
                "Posteo",
                "https://posteo.de",
                "https://posteo.de:8443/",
                URL_TYPE.NONE));

        providerList.add(new CalDAVProvider(
                "Synology - Calendar",
                resources.getString(ResourceIds.caldav_synology_homepage),
                "https://[your ip:port]/caldav.php/[your username]",
                URL_TYPE.FULL));


        providerList.add(new CalDAVProvider(
                "Web.de",
                "https://web.de",
                "https://caldav.web.de/",
                new EmailUrlTransformer("https://caldav.web.de/"),
                new EmailUsernameValidator(resources.getString(ResourceIds.caldav_webde_username_error)),
                URL_TYPE.NONE));

        return providerList;
    }

    /**
     * Every provider built by createProviderList leaves this at 0.
     */
    public int getExperimentalRes()
    {
        return experimentalRes;
    }

    public String getHomepage()
    {
        return homepage;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Null for providers without one; callers must null-check before calling transformURL.
     */
    public UrlTransformer getTransformer()
    {
        return transformer;
    }

    public String getUrl()
    {
        return url;
    }

    public URL_TYPE getUrlType()
    {
        return urlType;
    }

    public InputValidator getValidator()
    {
        return validator;
    }

    /**
     * Signals an invalid username by throwing, with the message meant for display, instead of
     * returning a flag.
     */
    public static interface InputValidator
    {
        void validateUsername(CharSequence username) throws Exception;
    }

    public static interface UrlTransformer
    {
        CharSequence transformURL(CharSequence url, CharSequence account,
                                  CharSequence baseUrl);
    }

    public static enum URL_TYPE
    {
        FULL, NONE;
    }

    /**
     * Builds the server URL by appending the username to a fixed base, ignoring the URL the user
     * entered.
     */
    private static class EmailUrlTransformer implements UrlTransformer
    {
        private String originalUrl;

        private EmailUrlTransformer(String originalUrl)
		{
			this.originalUrl = originalUrl;
		}

		@Override
        public CharSequence transformURL(CharSequence url, CharSequence username, CharSequence password)
        {
            return this.originalUrl + username;
        }
	}

    private static class EmailUsernameValidator implements InputValidator
    {
        private String errorMessage;

        private EmailUsernameValidator(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

        @Override
        public void validateUsername(CharSequence username) throws Exception
        {
            if (TextUtils.isEmpty(username))
            {
                throw new Exception(this.errorMessage);
            }
            else if (!username.toString().matches(".*?@.*?\\..*?"))
            {
                throw new Exception(this.errorMessage);
            }
        }
    }
}
