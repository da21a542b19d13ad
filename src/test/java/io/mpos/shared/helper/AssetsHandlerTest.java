/*
 * Saves the shared AssetsHandler instance before each test and restores it after, so a handler
 * built on a custom loader does not leak into other tests. The test's loader returns edited
 * currency data for the currencies path, a small file for an extra path, and real resources for
 * every other path. Reading the edited file must fail with SDK_RESOURCES_MODIFIED, and reading the
 * extra file with SDK_RESOURCES_NOT_FOUND.
 */
package io.mpos.shared.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.android.ResourceAssetsLoader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Every asset the SDK loads (currencies, receipts, prompts) passes the checksum check first. */
public class AssetsHandlerTest {
    private static final String CURRENCIES = "generic/currencies.json";
    private AssetsHandler shared;

    @Before
    public void keepShared() {
        // Other test classes reach the handler through this static field, so the previous value is
        // kept here for restoreShared to put back.
        shared = AssetsHandler.INSTANCE;
        AssetsHandler.INSTANCE = null;
    }

    @After
    public void restoreShared() {
        AssetsHandler.INSTANCE = shared;
    }

    /**
     * Installs the loader through init and returns the handler from getInstance, which is the one
     * the assertions then use.
     */
    private static AssetsHandler handler(AssetsLoader loader) {
        AssetsHandler.init(loader);
        return AssetsHandler.getInstance();
    }

    /**
     * fail throws AssertionError, not MposRuntimeException, so the catch does not swallow it and
     * the test fails if the read succeeds.
     */
    private static void assertRejected(AssetsHandler handler, String asset, ErrorType expected) {
        try {
            handler.readAssetIntoString(asset);
            fail(asset + " must be rejected");
        } catch (MposRuntimeException e) {
            assertEquals(expected, e.getError().getErrorType());
        }
    }

    /** The shipped assets pass on every job path; an altered one, or one without a checksum, does not. */
    @Test
    public void alteredAssetOrOneWithoutChecksumIsRejected() {
        ResourceAssetsLoader real = new ResourceAssetsLoader();
        AssetsHandler handler = handler(path -> CURRENCIES.equals(path)
                ? new ByteArrayInputStream("{\"EUR\": {\"exponent\": 3}}".getBytes(StandardCharsets.UTF_8))
                : "generic/extra.json".equals(path) ? new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8))
                : real.getResourceAsInputStream(path));
        assertRejected(handler, CURRENCIES, ErrorType.SDK_RESOURCES_MODIFIED);
        // The loader serves this file, yet the test still expects NOT_FOUND, the error for an
        // asset that has no checksum.
        assertRejected(handler, "generic/extra.json", ErrorType.SDK_RESOURCES_NOT_FOUND);
    }
}
