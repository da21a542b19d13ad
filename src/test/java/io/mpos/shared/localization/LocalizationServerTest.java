/*
 * Tests LocalizationServer's static centering and locale fallback, then loads a real prompt
 * through the shared instance. center pads text to the display width and cuts longer text from
 * both ends. The locale check falls back from the country to the language and then to US English,
 * and it also accepts null.
 */
package io.mpos.shared.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.mpos.platform.android.ResourceAssetsLoader;
import io.mpos.shared.helper.AssetsHandler;

import java.util.Locale;

import org.junit.Test;

/** Reader display lines and the state information sent with each update are localized here. */
public class LocalizationServerTest {

    @Test
    public void linesAreCenteredToTheDisplayWidthAndLongOnesCutOnBothSides() {
        // "Hello" leaves 15 spare columns out of 20, split as 8 spaces before and 7 after, so the
        // odd space goes on the left.
        assertEquals("        Hello       ", LocalizationServer.center("Hello", 20));
        // Thirty characters cut to 20 lose 5 from each end, which keeps indices 5 to 24.
        assertEquals("56789012345678901234", LocalizationServer.center("012345678901234567890123456789", 20));
    }

    @Test
    public void unsupportedLocaleFallsBackToItsLanguageThenToEnglish() {
        // de_AT is not supported, so its language gives GERMANY. JAPAN has no supported match and
        // falls to US, and null does as well.
        assertEquals(Locale.GERMANY, LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(new Locale("de", "AT")));
        assertEquals(Locale.US, LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(Locale.JAPAN));
        assertEquals(Locale.US, LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(null));
    }

    @Test
    public void promptIsLoadedForTheDisplaySizeWithItsParameterAndUnknownKeysGiveNothing() {
        // The prompts are read from assets, so the handler needs a loader before the lookup.
        AssetsHandler.init(new ResourceAssetsLoader());
        // "10.00 EUR" fills the prompt's parameter. The result has one entry per display line,
        // each padded to the 40-column width.
        String[] lines = LocalizationServer.getInstance().getCenteredLocalizationArray(Locale.US, 40, "PresentCard", "10.00 EUR");
        assertEquals(2, lines.length);
        assertEquals(40, lines[0].length());
        assertEquals("Present card", lines[0].trim());
        assertEquals("10.00 EUR", lines[1].trim());
        // An unknown key returns null, not an empty array.
        assertNull(LocalizationServer.getInstance().getCenteredLocalizationArray(Locale.US, 40, "NoSuchPrompt"));
    }
}
