package io.mpos.provider;

/**
 * An {@link Enum} representing the available modes of a provider.
 */
public enum ProviderMode {
    /**
     * default if nothing is set.
     */
    UNKNOWN,

    /**
     * Mock mode.
     */
    MOCK,

    /**
     * Test mode.
     */
    TEST,

    /**
     * Full production mode.
     */
    LIVE,

    /**
     * Developer environment mode.
     */
    JUNGLE,

    /**
     * Fixed test mode.
     */
    TEST_FIXED,

    /**
     * Fixed live mode.
     */
    LIVE_FIXED;

    /**
     * Only LIVE and LIVE_FIXED are live. UNKNOWN and any constant added later without a case here
     * fall to the default and count as not live.
     */
    public final boolean isLive() {
        switch (this) {
            case LIVE:
            case LIVE_FIXED:
                return true;
            case MOCK:
            case TEST:
            case JUNGLE:
            case TEST_FIXED:
            case UNKNOWN:
            default:
                return false;
        }
    }
}
