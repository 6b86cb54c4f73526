/*
 * Adds id filtering to SignalIntentReader: matchIntent parses the ID extra, records its prefix and
 * value, and hands them to the subclass's matches test.
 */
package app.signal;

import android.content.Intent;
import android.util.Pair;

public abstract class SignalMatcher extends SignalIntentReader {
    private String signalKey;
    private Object signalValue;

    protected abstract boolean matches(String key, Object value);

    public final boolean matchIntent(Intent intent) {
        Pair<String, Object> pair = SignalBroadcaster.parseIdExtra(intent);
        if (pair == null) {
            return false;
        }
        // Fields change only when parsing succeeds, so after a null parse the getters still return
        // the previous intent's id.
        signalKey = pair.first;
        signalValue = pair.second;

        return matches(signalKey, signalValue);
    }

    public String getSignalKey() {
        return signalKey;
    }

    public Object getSignalValue() {
        return signalValue;
    }
}
