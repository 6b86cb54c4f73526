package compat;

import kotlin.random.jdk8.PlatformThreadLocalRandom;

import kotlin.random.Random;

public class RandomProvider extends kotlin.internal.jdk7.JDK7PlatformImplementations {

    @Override
    public Random defaultPlatformRandom() {
        // On API 34 and above, and also when the SDK level cannot be read, a new PlatformThreadLocalRandom is
        // returned; otherwise the superclass result is used.
        return isSdkAtLeast(34) ? new PlatformThreadLocalRandom() : super.defaultPlatformRandom();
    }

    private boolean isSdkAtLeast(int api) {
        Integer sdkInt = SdkVersion.sdkInt;
        return null == sdkInt || sdkInt >= api;
    }

    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        /**
         * Resolved once, when the class is initialized, and reused for every call.
         */
        public static final Integer sdkInt = getSdkInt();

        // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
        private static Integer getSdkInt() {
            Integer integer;
            try {
                Object value = Class.forName("android.os.Build$VERSION")
                        .getField("SDK_INT")
                        .get(null);

                if (value instanceof Integer) {
                    integer = ((Integer) value);
                } else {
                    integer = null;
                }
            } catch (Throwable e) {
                integer = null;
            }

            return (integer != null && integer >= 1) ? integer : null;
        }

    }
}
