package io.mpos;

import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.helper.Log;

// Exposes hooks into internals of the mpos-sdk.
public class MposExtended {

    /**
     * Get the internal mock configuration of the SDK.
     * @return Mock configuration instance to allow test case creation.
     */
    public static MockConfiguration getMockConfiguration() {
        return DefaultMockConfiguration.getBaseInstance();
    }

    /**
     * Sets the log level and logs to logcat from that same level on.
     */
    public static void setLogLevel(int logLevel) {
        // Both thresholds get the same value, so logcat output starts at exactly the level set
        // here and not at a separate one.
        Log.setLogLevel(logLevel);
        Log.setLogToLogcatFrom(logLevel);
    }
}
