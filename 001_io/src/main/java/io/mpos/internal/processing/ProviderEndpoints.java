/*
 * Maps a ProviderMode to the base URL of the API host and of the CTPE host. Each mode has one
 * fixed string, except JUNGLE, which reads an instance field.
 */
package io.mpos.internal.processing;

import io.mpos.provider.ProviderMode;

public final class ProviderEndpoints {

    private String jungleApiUrl = "https://jungle.payments.example/";
    private String jungleCtpeUrl = "https://dev-stage.ctpe.net/";

    /**
     * Any mode without a case leaves url null, so the caller gets null rather than an exception,
     * while a null mode throws NullPointerException from the switch.
     */
    public final String getApiUrl(ProviderMode mode) {
        String url = null;
        switch (mode) {
            case TEST:
                url = "https://test.txhost.example/";
                break;
            case LIVE:
                url = "https://api.txhost.example/";
                break;
            case JUNGLE:
                url = jungleApiUrl;
                break;
            case TEST_FIXED:
                url = "https://fixed.test.txhost.example/";
                break;
            case LIVE_FIXED:
                url = "https://fixed.api.txhost.example/";
                break;
        }
        return url;
    }

    public final String getCtpeUrl(ProviderMode mode) {
        String url = null;
        switch (mode) {
            case TEST:
                url = "https://test.ctpe.net/";
                break;
            case LIVE:
                url = "https://ctpe.net/";
                break;
            case JUNGLE:
                url = jungleCtpeUrl;
                break;
            // TEST_FIXED and LIVE_FIXED return the same CTPE URLs as TEST and LIVE. In getApiUrl,
            // by contrast, the fixed modes have hosts of their own.
            case TEST_FIXED:
                url = "https://test.ctpe.net/";
                break;
            case LIVE_FIXED:
                url = "https://ctpe.net/";
                break;
        }
        return url;
    }
}
