/*
 * Maps a ProviderMode to the base URL of either the gateway or the CTPE service, using two switch
 * statements. The gateway has a distinct URL for each of the five modes. CTPE has three, so the
 * fixed test and fixed live modes reuse the plain test and live URLs.
 */
package io.mpos.operations;

import io.mpos.provider.ProviderMode;

public class ProviderUrls {

    private final String gatewayLiveUrl = "https://api.gateway.example/";

    private final String gatewayTestUrl = "https://test.gateway.example/";

    private final String gatewayFixedTestUrl = "https://fixed.test.gateway.example/";

    private final String gatewayFixedLiveUrl = "https://fixed.api.gateway.example/";

    /**
     * Unlike the fixed URLs above, this field and ctpeJungleUrl are not final. Nothing in this
     * class reassigns them.
     */
    private String gatewayJungleUrl = "https://jungle.vendor.example/";

    private final String ctpeLiveUrl = "https://ctpe.net/";
    
    private final String ctpeTestUrl = "https://test.ctpe.net/";

    private String ctpeJungleUrl = "https://dev-stage.ctpe.net/";

    public String getGatewayUrl(ProviderMode mode) {
        // A null mode throws NullPointerException at the switch, and a mode outside the five cases
        // returns null.
        switch (mode) {
            case TEST:
                return gatewayTestUrl;
            case LIVE:
                return gatewayLiveUrl;
            case JUNGLE:
                return gatewayJungleUrl;
            case TEST_FIXED:
                return gatewayFixedTestUrl;
            case LIVE_FIXED:
                return gatewayFixedLiveUrl;
        }
        return null;
    }

    public String getCtpeUrl(ProviderMode mode) {
        switch (mode) {
            case TEST:
                return ctpeTestUrl;
            case LIVE:
                return ctpeLiveUrl;
            case JUNGLE:
                return ctpeJungleUrl;
            case TEST_FIXED:
                return ctpeTestUrl;
            case LIVE_FIXED:
                return ctpeLiveUrl;
        }
        return null;
    }

}
