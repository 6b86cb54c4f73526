/*
 * Implements an SLF4J logger factory for Android that caches one logger per requested name and
 * gives each a tag short enough for Android's log. An optional properties set, loaded from an app
 * asset or passed in directly, supplies levels, looked up by the full name or its nearest dotted
 * prefix. The properties sit in a static field shared by all instances, while each instance owns
 * its cache. Applying new properties re-levels the cached loggers of whichever factory SLF4J
 * currently binds, locking on that factory as getLogger does.
 */
package slf4j.androidlog;

import android.content.Context;
import android.util.Log;

import app.io.IoUtils;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import tk.beldavio.android.utils.logging.AndroidLogger;

public class AndroidLoggerFactory implements ILoggerFactory {

    /**
     * Keys are full requested names, not shortened tags; raw types force casts when entries are
     * read back.
     */
    private final Map loggers = new HashMap();
    private static Properties config = null;

    // Shortens names longer than 23 characters: inner package parts become their first letter, the rest is cut from the front.
    private final String shortenName(String name) {
        if (name == null || name.length() <= 23) {
            return name;
        }

        // Example: "com.example.service.MyVeryLongClassName" becomes
        // "c*.e*.s*.MyVeryLongClassName" (28 chars), then is cut below to
        // "*s*.MyVeryLongClassName" (23 chars).
        final StringTokenizer tokens = new StringTokenizer(name, ".");
        if (tokens.hasMoreTokens()) {
            StringBuilder newStr = new StringBuilder();
            do {
                String token = tokens.nextToken();

                // Single-letter parts are kept whole without an asterisk.
                if (token.length() == 1) {
                    newStr.append(token).append('.');
                } else if (tokens.hasMoreTokens()) {
                    newStr.append(token.charAt(0)).append("*.");
                } else {
                    newStr.append(token);
                }
            }
            while (tokens.hasMoreTokens());

            name = newStr.toString();
        }
        if (name.length() > 23) {
            // The asterisk plus the last 22 characters makes exactly 23.
            name = '*' + name.substring(name.length() - 22, name.length());
        }
        return name;

    }
    
    // Looks up the key, falling back to ever shorter dot-separated prefixes.
    private String findProperty(String key) {
        String prop;
        
        // Requires config to be non-null; "a.b.C" tries "a.b.C", "a.b", then "a", and yields null
        // if none match.
        do {
            prop = config.getProperty(key);
            if (prop != null) {
                return prop;
            }
            
            final int refIdx = key.lastIndexOf(".");
            if(refIdx == -1) {
                break;
            }
            key = key.substring(0, refIdx);
        } 
        while (true);
        
        return prop;
    }

    public static void loadProperties(Context ctx, String properties) {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = ctx.getAssets().open(properties);
            props.load(in);
            applyProperties(props);
        } catch (IOException e) {
            Log.e("AndroidLoggerFactory", "Properties: " + properties +  " could not be loaded.");
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
    
    /**
     * Already-created loggers are re-levelled only when the bound factory is an
     * AndroidLoggerFactory; setLevel gets null where no key or prefix matches.
     */
    public static void applyProperties(Properties props) {
        config = props;
        Log.i("AndroidLoggerFactory", "slf4j properties loaded with: " + props.size() + " entries.");
        final ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        if (loggerFactory != null) {
            if (loggerFactory instanceof AndroidLoggerFactory) {
                synchronized(loggerFactory) { 
                    for (Map.Entry k : (Set<Map.Entry>) ((AndroidLoggerFactory) loggerFactory).loggers.entrySet()) {
                        if (k.getValue() instanceof AndroidLogger) {
                            ((AndroidLogger) k.getValue()).setLevel(((AndroidLoggerFactory) loggerFactory).findProperty((String) k.getKey()));
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized Logger getLogger(String name) {
        Logger log = (Logger) loggers.get(name);
        if (log != null) {
            return log;
        }
        Log.d("AndroidLoggerFactory", "Creating logger for " + name);
        // With no properties yet, the logger uses AndroidLogger's default level until
        // applyProperties runs.
        if (config == null) {
            AndroidLogger androidLogger = new AndroidLogger(shortenName(name));
            loggers.put(name, androidLogger);
            return androidLogger;
        }

        // Level lookup uses the full name, while the tag uses the shortened one.
        Logger androidLogger = AndroidLogger.createLogger(shortenName(name), findProperty(name));
        loggers.put(name, androidLogger);
        return androidLogger;
    }

    /**
     * Re-entering the synchronized getLogger(String) is allowed because Java locks are reentrant.
     */
    public synchronized Logger getLogger(Class class1) {
        return getLogger(class1.getName());
    }

}
