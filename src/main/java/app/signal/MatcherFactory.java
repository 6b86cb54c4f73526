/*
 * Builds SignalMatcher instances that test the parsed ID extra of a signal intent: its prefix, "P"
 * for numeric ids or "S" for string ids, and for two of them also its exact value. Those two
 * exact-value matchers also override getSignalExtraKey, so SignalIntentReader.getSignal looks the
 * signal up under the same prefixed id that SignalBroadcaster builds.
 */
package app.signal;

import android.text.TextUtils;

public abstract class MatcherFactory {
    public static SignalMatcher matchAll() {
        return new SignalMatcher() {
            @Override
            public boolean matches(String key, Object value) {
                return true;
            }
        };
    }

    public static SignalMatcher matchAnyLongId() {
        return new SignalMatcher() {
            @Override
            public boolean matches(String key, Object value) {
                return TextUtils.equals("P", key);
            }
        };
    }

    public static SignalMatcher matchLongId(final long id) {
        return new SignalMatcher() {
            @Override
            public boolean matches(String key, Object value) {
                // Only reached with key "P", for which parseIdExtra stores a Long, so the cast and
                // unboxing hold; e.g. id 42 matches the ID extra "P>:<42".
                return TextUtils.equals("P", key) && id == ((Long) value);
            }

            @Override
            protected String getSignalExtraKey() {
                return SignalBroadcaster.buildLongId(id);
            }
        };
    }

    public static SignalMatcher matchStringId(final String id) {
        return new SignalMatcher() {
            @Override
            public boolean matches(String key, Object value) {
                return TextUtils.equals("S", key) && TextUtils.equals(id, (String) value);
            }

            @Override
            protected String getSignalExtraKey() {
                return SignalBroadcaster.buildStringId(id);
            }
        };
    }

    public static SignalMatcher matchAnyStringId() {
        return new SignalMatcher() {
            @Override
            public boolean matches(String key, Object value) {
                return TextUtils.equals("S", key);
            }
        };
    }
}
