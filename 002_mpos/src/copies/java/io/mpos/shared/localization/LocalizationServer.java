/*
 * Resolves localized UI text lines for a locale and a display line width, loading them lazily from
 * JSON assets and returning them centered to that width. A lookup first turns the locale into a
 * supported one and maps the width to a display-size bucket, forming a cache key such as
 * "40x2;de_DE". On a cache miss, every asset for that key is read into a per-key map from prompt
 * to lines. Callers receive copies of cached arrays, and argument substitution edits those copies
 * in place before centering. Error texts use a separate key built from the raw width, and
 * clearCache makes every asset be read again on next use.
 */
package io.mpos.shared.localization;

import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LocalizationServer class provides localized strings as used in UIs around the SDK.
 */
public class LocalizationServer {

    private static final String TAG = "I18n";
    private static final String KEY_SEPARATOR = ";";
    private static final String[] LOCALIZATION_FILES_PREFIXES = { "prompts", "reasons" };
    /**
     * The single shared instance handed out by getInstance; the constructor is private, so every
     * caller shares one cache.
     */
    private static final LocalizationServer INSTANCE = new LocalizationServer();
    public static final Locale FALLBACK_DEFAULT = Locale.US;
    /**
     * Order matters here: the language fallback returns the first entry with a matching language,
     * so any Dutch locale resolves to nl_BE and any German one to de_DE.
     */
    public static Locale[] supportedLocales = { Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY, new Locale("nl", "BE"), new Locale("pt", "PT"), new Locale("es", "ES"), new Locale("fi", "FI"), new Locale("pl", "PL"), new Locale("sv", "SE") };
    public static final int DEFAULT_SYSTEM_DISPLAY_SIZE = 40;
    /**
     * Pairs of {line width, line count}, checked in order; the first pair whose width the
     * requested width reaches selects the asset folder.
     */
    private static final int[][] DISPLAY_SIZES = { { 40, 2 }, { 20, 4 } };
    private static final String DEFAULT_DISPLAY_SIZE = "20x4";

    private AtomicBoolean mErrorCacheInitialized = new AtomicBoolean(false);
    // double map: first key: "40x2;en_US" second key: any prompt
    private Map<String, Map<String, String[]>> mCache = new HashMap<>();

    private LocalizationServer() {
    }

    public static LocalizationServer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the centered lines for one prompt, or null for an empty prompt or when no asset
     * supplies it. On a miss, the whole key is reloaded from the prompts and reasons files and the
     * lookup is tried once more; if that also fails, a warning is logged.
     */
    private String[] getLocalizationArray(final String prompt, final Locale locale, final int lineWidth) {
        String key = buildKey(locale, lineWidth);
        if (prompt.equals("")) {
            return null;
        }
        String[] res = internalLoadFromCache(key, prompt);
        if (res != null) {
            return centerArrayLines(res, lineWidth);
        } else {
            // Replaces any existing map for this key, so a prompt absent from the assets causes
            // the files to be read again on every request.
            internalLoadIntoCache(key);
            res = internalLoadFromCache(key, prompt);
            if (res != null) {
                return centerArrayLines(res, lineWidth);
            } else {
                Log.w(TAG, "Could not load localization for prompt=" + prompt + ", key=" + key + ", locale=" + locale + ", lineWidth=" + lineWidth);
                return null;
            }
        }
    }

    public String[] getCenteredLocalizationArray(Locale locale, int displayWidth, final LocalizationPrompt prompt, final String... arguments) {
        return getCenteredLocalizationArray(locale, displayWidth, prompt.getKey(), arguments);
    }

    /**
     * Substitutes arguments into the prompt's lines and centers the result. Each argument, in
     * order, replaces the span from the first to the last "$" on the first line that still
     * contains "$". For lines ["Paid $amount$", "with $card$"] and arguments "5.00", "VISA", this
     * gives "Paid 5.00" and "with VISA". Returns null when the prompt cannot be found.
     */
    public String[] getCenteredLocalizationArray(final Locale locale, final int lineWidth, final String key, final String... arguments) {
        String[] lines = getLocalizationArray(key, locale, lineWidth);


        if (lines == null) {
            return null;
        }

        if (arguments != null && arguments.length > 0) {
            for (String argument : arguments) {
                for(int line=0; line<lines.length; line++) {
                    String cur = lines[line];
                    if(cur.contains("$")) {
                        // quoteReplacement makes any "$" or "\" inside the argument literal,
                        // instead of being read as a group reference.
                        lines[line] = cur.replaceAll("\\$.*\\$", Matcher.quoteReplacement(argument));
                        break;
                    }
                }
            }
        }

        // Centering again after substitution recomputes the padding for the changed line lengths.
        return centerArrayLines(lines, lineWidth);
    }

    /**
     * Looks up an error text using the raw width with a single line. For example, width 40 with
     * Locale.GERMANY reads "i18n/errors/40x1/errors-40x1-de_DE.json" under key "40x1;de_DE". The
     * map is stored before reading, so a missing or unreadable asset is not retried until
     * clearCache. Unknown keys return null.
     */
    public String[] getCenteredLocalizationError(final Locale locale, final int lineWidth, final String key) {
        Locale locale1 = checkAndAssignLocaleWithFallbackToLanguage(locale);
        String flatKey = lineWidth + "x1" + KEY_SEPARATOR + locale1.toString();
        if (!mCache.containsKey(flatKey)) {
            mCache.put(flatKey, new HashMap<String, String[]>());
            readAssetIntoCache(flatKey, generateFilePath("errors", lineWidth + "x1", locale1.toString(), "errors"));
        }
        if (mCache.get(flatKey).containsKey(key)) {
            return centerArrayLines(mCache.get(flatKey).get(key), lineWidth);
        } else {
            return null;
        }
    }

    /**
     * Trims each line and strips backslashes, then replaces every occurrence of search and
     * recenters; the input array is left unchanged. Lines without a match are still trimmed and
     * cleaned.
     */
    public String[] replaceAndRecenter(final String[] lines, final String search, final String replace, final int lineWidth) {
        int length = lines.length;
        final String[] result = new String[length];
        for(int i=0; i<length; i++) {
            String line = lines[i];
            line = line.trim().replace("\\", "");
            if(!line.contains(search)) {
                result[i] = line;
            } else {
                result[i] = line.replace(search, replace);
            }
        }
        return centerArrayLines(result, lineWidth);
    }

    /**
     * A non-positive width returns the same array untouched; otherwise a new array of centered
     * lines is built.
     */
    public static String[] centerArrayLines(String[] lines, int numberOfChars) {

        if(numberOfChars <=0) return lines;

        String[] centered = new String[lines.length];
        for (int i=0; i<lines.length; i++) {
            String line = lines[i];
            centered[i] = center(line,numberOfChars);
        }
        return centered;
    }

    /**
     * Pads s with size spaces on both sides, then cuts a window size characters wide around the
     * middle. For "Hi" and size 6, the padded text has length 14 and middle 7, so the window is
     * 4..10 and the result is "  Hi  ". A text longer than size keeps its middle characters:
     * "ABCDEFGH" at size 4 gives "CDEF".
     */
    public static String center(String s, int size) {
        final String pad = "";
        String text = String.format("%" + size + "s%s%" + size + "s",pad,s,pad);
        float middle =  text.length() / 2 ;
        int everythingStart = (int)middle - (size/2);
        int everythingEnd = everythingStart + size;
        return text.substring(everythingStart,everythingEnd);
    }

    private String[] internalLoadFromCache(String key, String prompt) {
        Map<String, String[]> singleCache = mCache.get(key);

        if(singleCache == null) {
            return null;
        }

        String[] promptStrings = singleCache.get(prompt);
        if(promptStrings == null) {
            return null;
        }

        // Returns a copy so that argument substitution, which writes into the returned array,
        // never alters the cached lines.
        return Arrays.copyOf(promptStrings,promptStrings.length);
    }

    /**
     * For example, Locale("de","AT") at width 32 becomes "20x4;de_DE": the locale falls back by
     * language, and 32 is below 40.
     */
    private String buildKey(Locale locale, int lineWidth) {
        Locale locale1 = checkAndAssignLocaleWithFallbackToLanguage(locale);
        String displaySize = displaySizeForAccessory(lineWidth);
        return displaySize + KEY_SEPARATOR + locale1.toString();
    }

    public void clearCache() {
        mCache.clear();
    }

    private void internalLoadIntoCache(String key) {
        mCache.put(key, new HashMap<String, String[]>());
        // The key is split back into its display size and locale parts to build file names, e.g.
        // "i18n/displays/40x2/prompts-40x2-de_DE.json".
        String displaySize = key.split(KEY_SEPARATOR)[0];
        String localeString = key.split(KEY_SEPARATOR)[1];

        for (String prefix : LOCALIZATION_FILES_PREFIXES) {
            String filePath = generateFilePath("displays", displaySize, localeString, prefix);
            readAssetIntoCache(key, filePath);
        }
    }

    private String generateFilePath(String direction, String displaySize, String locale, String prefix) {
        return "i18n/" + direction + "/" + displaySize + "/" + prefix + "-" + displaySize + "-" + locale + ".json";
    }

    /**
     * Expects a JSON object whose "localization" member maps each prompt to an array of lines. The
     * map for the key must already be in mCache. A JSONException is logged and ends the read,
     * keeping any prompts stored before it.
     */
    private void readAssetIntoCache(String key, String filePath) {
        String localizationJson = AssetsHandler.getInstance().readAssetIntoString(filePath);
        try {
            JSONObject json = new JSONObject(localizationJson).getJSONObject("localization");
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String prompt = (String) keys.next();
                JSONArray lineArray = json.optJSONArray(prompt);
                String[] array = new String[lineArray.length()];
                for (int i = 0; i < lineArray.length(); i++) {
                    array[i] = lineArray.getString(i);
                }
                mCache.get(key).put(prompt, array);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Can't read asset=" + filePath, e);
        }
    }

    /**
     * Get the display size matching a given line width
     *
     * @param displayWidth Line width in characters
     * @return The first display size whose width fits, 20x4 as fallback
     */
    private String displaySizeForAccessory(int displayWidth) {
        final int[][] ds = DISPLAY_SIZES;
        for(int i=0; i<ds.length; i++) {
            // Widths of 40 or more pick "40x2" and widths from 20 to 39 pick "20x4"; narrower
            // widths end at the "20x4" default.
            if (displayWidth >= DISPLAY_SIZES[i][0]) {
                return DISPLAY_SIZES[i][0] + "x" + DISPLAY_SIZES[i][1];
            }
        }
        return DEFAULT_DISPLAY_SIZE;
    }

    /**
     * Resolves a locale to a supported one: an exact match first, then the first supported locale
     * sharing its language, then en_US. A null locale also yields en_US.
     */
    public static Locale checkAndAssignLocaleWithFallbackToLanguage(final Locale locale) {
        if (locale == null) {
            return FALLBACK_DEFAULT;
        }

        for(Locale l : supportedLocales) {
            if (l.equals(locale)) {
                return l;
            }
        }

        for(Locale l : supportedLocales) {
            if (l.getLanguage().equals(locale.getLanguage())) {
                return l;
            }
        }
        return FALLBACK_DEFAULT;
    }

    /**
     * Turns the locale's underscore form into a hyphenated one, e.g. de_DE becomes "de-DE"; a null
     * locale throws.
     */
    public static String getInApiFormat(final Locale locale) {
    	return locale.toString().replace("_", "-");
    }
    
}
