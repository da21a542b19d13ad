/*
 * Resolves prompt keys into arrays of display lines read from JSON assets, and keeps one
 * dictionary per display size and locale in an in-memory map. A lookup normalizes the locale,
 * buckets the line width into a display size, loads that dictionary on first use and tries the
 * candidate keys from LocalizationPromptParameters.getPrioritizedFullPrompts. The public getters
 * may center the lines to the line width, substitute $-delimited variables with the arguments, and
 * center again. Error texts use their own cache entries keyed by the exact width with height 1.
 * The cache is a plain HashMap with no locking, and clearCache empties all entries so the next
 * lookup loads them again.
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

public class LocalizationServer {
    private static final String TAG = "I18n";
    /**
     * Joins the display size and the locale in cache keys, and internalLoadIntoCache splits keys
     * on it again.
     */
    private static final String KEY_SEPARATOR = ";";
    private static final String[] LOCALIZATION_FILES_PREFIXES = new String[]{"prompts", "reasons"};
    private static final LocalizationServer INSTANCE = new LocalizationServer();
    public static final Locale FALLBACK_DEFAULT = Locale.US;

    /**
     * Order matters for language-only matching: the first entry with the requested language wins.
     */
    public static Locale[] supportedLocales = new Locale[]{
            Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY,
            new Locale("nl", "BE"), new Locale("pt", "PT"), new Locale("es", "ES"), new Locale("fi", "FI"),
            new Locale("pl", "PL"), new Locale("sv", "SE"), new Locale("cs", "CZ"), new Locale("da", "DK"),
            new Locale("hu", "HU"), new Locale("lt", "LT"), new Locale("lv", "LV"), new Locale("nb", "NO")
    };

    public static final int DEFAULT_SYSTEM_DISPLAY_SIZE = 40;


    /**
     * Rows run from widest to narrowest, because displaySizeForAccessory returns the first row
     * whose width does not exceed the line width.
     */
    private static final int[][] DISPLAY_SIZES = {
            // {displaySizeWidthArray, displaySizeHeightArray}
            {40, 2},
            {20, 4}
    };
    private static final String DEFAULT_DISPLAY_SIZE = "20x4";

    private AtomicBoolean mErrorCacheInitialized = new AtomicBoolean(false);

    // <key={displaySize};{locale}, value<map<key=localizationPromptKey, value=[lines]>>
    private Map<String, Map<String, String[]>> mCache = new HashMap<String, Map<String, String[]>>();

    private LocalizationServer() {

    }

    public static LocalizationServer getInstance() {
        return INSTANCE;
    }

    private String[] getLocalization(final LocalizationPromptParameters prompt) {
        // Returns null without touching the cache when there is no key.
        if (prompt == null || prompt.getMainPrompt() == null || prompt.getMainPrompt().equals("")) {
            return null;
        }

        int lineWidth = prompt.getLineWidth();
        Locale locale = prompt.getLocale();
        String key = buildKey(locale, lineWidth);
        // populate dictionary:
        if (!dictionaryLoaded(key)) {
            internalLoadIntoCache(key);
        }
        // The first candidate key found wins, from the most specific to the plain key.
        String[] localize = internalLoadFromCache(key, prompt);

        if (localize != null) {
            return localize;
        } else {
            Log.w(TAG, "Could not load localization for prompt=" + prompt + ", key=" + key + ", locale="
                    + locale + ", lineWidth=" + lineWidth);
        }
        return null;
    }

    private String[] internalLoadFromCache(final String key, final LocalizationPromptParameters prompt) {
        for (String fullPrompt : LocalizationPromptParameters.getPrioritizedFullPrompts(prompt.getMainPrompt(), prompt.getTransactionType(), prompt.getWorkflowType())) {
            String[] localize = internalLoadFromCache(key, fullPrompt);
            if (localize != null) {
                return localize;
            }
        }
        return null;
    }

    private boolean dictionaryLoaded(String key) {
        return mCache.containsKey(key);
    }

    public String[] getCenteredLocalizationArray(final LocalizationPromptParameters parameters) {
        return getLocalizationArrayWithReplacedVariables(parameters, true);
    }

    public String[] getLocalizationArray(final LocalizationPromptParameters parameters) {
        return getLocalizationArrayWithReplacedVariables(parameters, false);
    }

    /**
     * The first centering pads or clips each line to exactly lineWidth. Substitution can then
     * change a line's length, and the second centering brings that line back to lineWidth around
     * its middle. A line that already has lineWidth characters comes back unchanged; with width
     * 40, the padded string has 120 characters and the window starts at 60 - 20 = 40, which is
     * exactly the original text.
     */
    private String[] getLocalizationArrayWithReplacedVariables(LocalizationPromptParameters parameters, boolean isCentered) {
        String[] result = getLocalization(parameters);

        if (result == null) {
            return null;
        }

        if (isCentered) {
            result = centerArrayLines(result, parameters.getLineWidth());
        }

        // Changes the array in place, which is safe because it came from a copy of the cache
        // entry.
        replaceVariable(parameters.getArguments(), result);

        if (isCentered) {
            result = centerArrayLines(result, parameters.getLineWidth());
        }

        return result;
    }

    /**
     * Replaces variables in the lines. Parameter expressions are between '$'.
     * Each argument replaces the variable in the first line still containing '$'.
     * <p/>
     * For example "Please tap the card. Currency: $CUR$" using values "EUR" will be
     * replaced to "Please tap the card. Currency: EUR".
     */

    private void replaceVariable(final String[] arguments, String[] result) {
        // Each argument replaces text on the first line that still contains '$', so successive
        // arguments fill successive variable lines. The pattern is greedy and runs from the first
        // to the last '$' on a line: "A $X$ B $Y$" with "v" becomes "A v".
        if (arguments != null) {
            for (String argument : arguments) {
                for (int i = 0; i < result.length; i++) {
                    String line = result[i];
                    if (line.contains("$")) {
                        // A null argument is replaced by an empty string. quoteReplacement makes
                        // any '$' or '\' in the value appear literally instead of acting as a
                        // group reference.
                        result[i] = replaceVariableFromLineWith(line, (argument == null ? "" : Matcher.quoteReplacement(argument)));
                        break;
                    }
                }
            }
        }
    }

    private String replaceVariableFromLineWith(final String line, final String argument) {
        return line.replaceAll("\\$.*\\$", argument);
    }

    /**
     * The width is used exactly rather than bucketed. For example, width 20 and Locale.GERMANY
     * give the key "20x1;de_DE" and the file "i18n/errors/20x1/errors-20x1-de_DE.json". No
     * argument substitution is done, and parameters must be non-null.
     */
    public String[] getCenteredLocalizationError(final LocalizationPromptParameters parameters) {
        Locale locale = checkAndAssignLocaleWithFallbackToLanguage(parameters.getLocale());
        String key = parameters.getLineWidth() + "x1" + KEY_SEPARATOR + locale.toString();
        // populate dictionary:
        if (!mCache.containsKey(key)) {
            // The empty map must be in place before reading, because readAssetIntoCache fetches it
            // by key.
            mCache.put(key, new HashMap<String, String[]>());
            readAssetIntoCache(key, generateFilePath("errors", parameters.getLineWidth() + "x1", locale.toString(), "errors"));
        }
        final String[] loadFromInternal = internalLoadFromCache(key, parameters);
        return loadFromInternal != null ? centerArrayLines(loadFromInternal, parameters.getLineWidth()) : null;
    }

    /**
     * Each line is trimmed and has its backslashes removed. Every literal occurrence of key (not a
     * regex) is replaced, and the lines are then centered. Input elements must be non-null.
     */
    public String[] replaceAndRecenter(final String[] input, final String key, final String value, int lineWidth) {
        String[] returnArray = new String[input.length];

        String current;
        for (int i = 0; i < input.length; i++) {
            current = input[i].trim().replace("\\", "");
            if (current.contains(key)) {
                returnArray[i] = current.replace(key, value);
            } else {
                returnArray[i] = current;
            }
        }

        return centerArrayLines(returnArray, lineWidth);

    }

    public static String[] centerArrayLines(final String[] in, final int lineWidth) {
        // A width of zero or less returns the same array unchanged.
        if(lineWidth <= 0){
            return in;
        }
        
        String[] ret = new String[in.length];

        for (int i = 0; i < in.length; i++) {
            ret[i] = center(in[i], lineWidth);
        }

        return ret;
    }

    /**
     * Pads s with width spaces on both sides and takes a width-sized window around the middle.
     * Text longer than width is clipped at both ends. Width 4 with "ab" pads to "    ab    " (10
     * characters); the start is 10/2 - 4/2 = 3, giving " ab ". With "a", the start is 9/2 - 2 = 2,
     * giving "  a ", so an odd extra space goes on the left.
     */
    public static String center(final String s, final int width) {
        String paddedSpace = String.format("%" + width + "s%s%" + width + "s", "", s, "");

        // Both divisions are integer divisions before the value is stored as a float, so the float
        // adds nothing.
        float substringStartIndex = (paddedSpace.length() / 2) - (width / 2);

        return paddedSpace.substring((int) substringStartIndex, (int) substringStartIndex + width);
    }

    private String[] internalLoadFromCache(final String key, final String entryKey) {
        Map<String, String[]> loadedCache = mCache.get(key);
        if (loadedCache == null) {
            return null;
        }
        String[] val = loadedCache.get(entryKey);
        // Returns a copy, so callers that edit the result in place do not change the cached lines.
        return val != null ? Arrays.copyOf(val, val.length) : null;
    }

    private String buildKey(final Locale forLocale, final int lineWidth) {
        Locale locale = checkAndAssignLocaleWithFallbackToLanguage(forLocale);
        // For example, Locale("de","AT") with width 40 gives "40x2;de_DE".
        return displaySizeForAccessory(lineWidth) + KEY_SEPARATOR + locale.toString();
    }

    public void clearCache() {
        mCache.clear();
    }

    /**
     * Both files go into the same map, and a key in "reasons" overwrites the same key from
     * "prompts" because it is read later. For "40x2;en_US", the first path is
     * "i18n/displays/40x2/prompts-40x2-en_US.json".
     */
    private void internalLoadIntoCache(String key) {
        mCache.put(key, new HashMap<String, String[]>());

        String displaySize = key.split(KEY_SEPARATOR)[0];
        String locale = key.split(KEY_SEPARATOR)[1];

        for (String localizationFilePrefix : LOCALIZATION_FILES_PREFIXES) {
            readAssetIntoCache(key, generateFilePath("displays", displaySize, locale, localizationFilePrefix));
        }
    }

    private String generateFilePath(final String type, final String displaySize, final String locale, final String prefix) {
        return "i18n/" + type + "/" + displaySize + "/" + prefix + "-" + displaySize + "-" + locale + ".json";
    }

    private void readAssetIntoCache(final String key, final String asset) {
        String rawFile = AssetsHandler.getInstance().readAssetIntoString(asset);

        try {
            JSONObject jsonIn = new JSONObject(rawFile);
            // Expects a top-level "localization" object that maps each prompt key to an array of
            // strings. A JSONException is only logged, and entries stored before the error remain
            // in the cache.
            JSONObject localization = jsonIn.getJSONObject("localization");

            Iterator<String> iterator = localization.keys();
            String current;
            while (iterator.hasNext()) {
                current = iterator.next();
                JSONArray currentLines = localization.optJSONArray(current);
                String[] lines = new String[currentLines.length()];
                for (int i = 0; i < currentLines.length(); i++) {
                    lines[i] = currentLines.getString(i);
                }

                mCache.get(key).put(current, lines);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Can't read asset=" + asset, e);
        }

    }

    private String displaySizeForAccessory(int lineWidth) {
        if (lineWidth == -1) {
            //this is a VIPA
            return "vipa";
        }

        // With the rows {40,2} and {20,4}: width 40 or more gives "40x2", 20 to 39 gives "20x4",
        // and anything below 20, except -1, falls through to DEFAULT_DISPLAY_SIZE, which is also
        // "20x4".
        for (int[] sizes : DISPLAY_SIZES) {
            if (lineWidth >= sizes[0]) {
                return "" + sizes[0] + "x" + sizes[1];
            }
        }
        return DEFAULT_DISPLAY_SIZE;
    }



    /**
     * null or an unmatched language gives Locale.US. Locale("de","AT") is not listed exactly but
     * matches Locale.GERMANY by language. Locale("ja","JP") gives Locale.US.
     */
    public static Locale checkAndAssignLocaleWithFallbackToLanguage(final Locale locale) {
        // if the locale is not in the supported list, use the supported locale
        // which has the requested language
        // otherwise fall back to default locale
        if (locale == null) {
            return FALLBACK_DEFAULT;
        }
        // check if this locale is in the list of locales
        for (Locale supportedLocale : supportedLocales) {
            if (supportedLocale.equals(locale)) {
                return supportedLocale;
            }
        }

        // match by language only
        for (Locale supportedLocale : supportedLocales) {
            String language = locale.getLanguage();
            if (supportedLocale.getLanguage().equals(language)) {
                return supportedLocale;
            }
        }
        return FALLBACK_DEFAULT;
    }

    /**
     * Turns "en_US" into "en-US". The locale must be non-null.
     */
    public static String getInApiFormat(final Locale locale) {
        return locale.toString().replace("_", "-");
    }
}
