/*
 * Maps each provider mode to the base gateway address that requests in that mode go to, returning
 * null for any mode the switch does not cover.
 */
package io.mpos.core;

import io.mpos.provider.ProviderMode;

public class EnvironmentUrls {

    private final String liveUrl = "https://api.gateway.example/";
    private final String testUrl = "https://test.gateway.example/";
    private final String testFixedUrl = "https://fixed.test.gateway.example/";
    private final String liveFixedUrl = "https://fixed.api.gateway.example/";
    private String jungleUrl = "https://jungle.sandbox.example/";

    /**
     * Callers must handle a null result when no case matches; a null mode throws
     * NullPointerException at the switch instead.
     */
    public String getBaseUrl(ProviderMode mode) {
        switch (mode) {
            case TEST:
                return testUrl;
            case LIVE:
                return liveUrl;
            case JUNGLE:
                return jungleUrl;
            case TEST_FIXED:
                return testFixedUrl;
            case LIVE_FIXED:
                return liveFixedUrl;
        }
        // mode not supported or not found
        return null;
    }

}
