/*
 * Resolves localized display lines for a payment accessory from JSON assets and caches them per
 * display size and locale. Callers pass LocalizationPromptParameters; the server maps the line
 * width to a dictionary size, reduces the locale to a supported one, loads the "prompts" and
 * "reasons" files (or an "errors" file) into mCache on first use, and tries the prompt key's
 * variants from most to least specific. The first hit is copied, has "$…$" placeholders filled
 * from the arguments, and is padded or cropped so every line is exactly the line width. All
 * instances share one cache through getInstance, and clearCache forces the assets to be read
 * again.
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
 * Server that serves displays and errors.
 */
public class LocalizationServer {

    private final static String TAG = "I18n";

    /**
     * Joins display size and locale in cache keys such as "20x4;de_DE"; internalLoadIntoCache
     * splits on a literal ";", so both must change together.
     */
    private static final String KEY_SEPARATOR = ";";

    private static final LocalizationServer INSTANCE = new LocalizationServer();

    /**
     * Both files go into one dictionary in this order, so a key present in both ends up with the
     * "reasons" lines.
     */
    private static final String[] LOCALIZATION_FILES_PREFIXES = {"prompts", "reasons"};

    public static final Locale FALLBACK_DEFAULT = Locale.US;

    /**
     * Order matters for the language fallback, because the first entry with the same language
     * wins.
     */
    public static Locale[] supportedLocales = {Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY, new Locale("nl", "BE"),
            new Locale("pt", "PT"), new Locale("es", "ES"), new Locale("fi", "FI"), new Locale("pl", "PL"),
            new Locale("sv", "SE"), new Locale("cs", "CZ"), new Locale("da", "DK"), new Locale("hu", "HU"), new Locale("lt", "LT"),
            new Locale("lv", "LV"), new Locale("nb", "NO")};

    public static final int DEFAULT_SYSTEM_DISPLAY_SIZE = 40;

    /**
     * Pairs of {line width, line count}, checked in order with "width >= first value", so they
     * must stay sorted widest first: 45 gives "40x2", 25 gives "20x4".
     */
    private static final int[][] DISPLAY_SIZES = {{40, 2}, {20, 4}};

    private static final String DEFAULT_DISPLAY_SIZE = "20x4";


    // Key displaysize;locale, value maps each prompt key to its lines
    private Map<String, Map<String, String[]>> mCache;

    private AtomicBoolean mErrorCacheInitialized;

    private LocalizationServer() {
        mErrorCacheInitialized = new AtomicBoolean(false);
        mCache = new HashMap<>();
    }

    public static LocalizationServer getInstance() {
        return INSTANCE;
    }


    /**
     * Returns if the prompt is known by the server.
     *
     * @param mainPrompt       String representing the prompt
     * @param _locale          Locale to verify for
     * @param _rawAccessorySize line width of the accessory
     * @return true if prompt exists, false otherwise
     */
    public boolean promptExists(String mainPrompt, Locale _locale, int _rawAccessorySize) {
        // mainPrompt must be non-null; the empty key is answered false without touching the cache.
        if (mainPrompt.equals("")) {
            return false;
        }

        String dictKey = buildKey(_locale, _rawAccessorySize);

        // Tries only the exact key, with no variants and no centering; on a miss the dictionary is
        // reloaded from the assets (internalLoadIntoCache always returns true) and looked up once
        // more.
        return (null != internalLoadFromCache(dictKey, mainPrompt)) || (internalLoadIntoCache(dictKey) && null != internalLoadFromCache(dictKey, mainPrompt));
    }


    /**
     * Returns the resolved localization array.
     *
     * @param _prompt to load from server
     * @return resolved localization array
     */
    private String[] getLocalizationArray(LocalizationPromptParameters _prompt) {
        if (_prompt == null || _prompt.getMainPrompt() == null || _prompt.getMainPrompt().equals("")) {
            return null;
        }

        int rawAccessorySize = _prompt.getLineWidth();
        Locale locale = _prompt.getLocale();

        String dictKey = buildKey(locale, rawAccessorySize);

        // A dictionary that is not cached yet is loaded once; a miss after that logs the warning
        // below and returns null.
        if (!dictionaryLoaded(dictKey)) {
            if (internalLoadIntoCache(dictKey)) {
                String[] localizationDict = internalLoadFromCache(dictKey, _prompt);
                if (localizationDict != null) {
                    return localizationDict;
                }

            }
        } else {
            String[] result = internalLoadFromCache(dictKey, _prompt);
            if (result != null) {
                return result;
            }
        }

        Log.w(TAG, "Could not load localization" +
                " for prompt=" + _prompt + ", " +
                "key=" + dictKey + ", " +
                "locale=" + locale + ", " +
                "lineWidth=" + rawAccessorySize);

        return null;
    }

    private String[] internalLoadFromCache(String dictKey, LocalizationPromptParameters _prompt) {
        // Variants are tried most specific first, so a transaction- or workflow-specific text wins
        // over the plain prompt key.
        for (String promptVariant: LocalizationPromptParameters.getPrioritizedFullPrompts(_prompt.getMainPrompt(), _prompt.getTransactionType(), _prompt.getWorkflowType())) {
            String[] result = internalLoadFromCache(dictKey, promptVariant);
            if (result != null) {
                return LocalizationServer.centerArrayLines(result, _prompt.getLineWidth());
            }
        }
        return null;
    }

    private boolean dictionaryLoaded(String key) {
        return mCache.containsKey(key);
    }

    /**
     * Returns the resolved centered localization array with arguments.
     *
     * @param _prompt to load from server
     * @return resolved centered localization array
     */
    public String[] getCenteredLocalizationArray(LocalizationPromptParameters _prompt) {
        String[] array = getLocalizationArray(_prompt);
        if (array == null) {
            return null;
        }

        // Each argument fills the first line that still contains "$", then the next argument moves
        // on. Example: lines {"Amount", "$amount$"} with argument "10.00" give {"Amount",
        // "10.00"}. A null argument blanks the placeholder, and an argument with no "$" line left
        // is dropped.
        if (_prompt.getArguments() != null) {
            for (String argument : _prompt.getArguments()) {
                for (int i = 0; i < array.length; i++) {
                    String line = array[i];
                    if (line.contains("$")) {
                        // quoteReplacement keeps "$" or "\" inside the argument literal instead of
                        // letting replaceAll treat them as group references.
                        array[i] = replaceVariableFromLineWith(line, argument == null ? "" : Matcher.quoteReplacement(argument));
                        break;
                    }
                }
            }
        }
        // Centering runs again because the substituted line may be longer or shorter than the
        // placeholder it replaced.
        return centerArrayLines(array, _prompt.getLineWidth());
    }

    private String replaceVariableFromLineWith(String source, String replacement) {
        // The match is greedy and runs from the first "$" to the last one in the line, so a line
        // with two placeholders gets its whole span replaced by a single argument.
        return source.replaceAll("\\$.*\\$", replacement);
    }

    /**
     * Returns the resolved centered error array without arguments.
     *
     * @param _params to load from server
     * @return resolved centered error array
     */
    public String[] getCenteredLocalizationError(LocalizationPromptParameters _params) {
        final String FOLDER_ERRORS = "errors";
        final String FILE_PREFIX = "errors";

        int rawAccessorySize = _params.getLineWidth();
        Locale locale = checkAndAssignLocaleWithFallbackToLanguage(_params.getLocale());
        // Unlike buildKey, the raw width is kept and suffixed with "x1", so width 20 and locale
        // de_DE give "20x1;de_DE", read from i18n/errors/20x1/errors-20x1-de_DE.json; the suffix
        // keeps these keys apart from display keys.
        String dictKey = rawAccessorySize + "x1" + KEY_SEPARATOR + locale.toString();

        if (mCache.containsKey(dictKey)) {
            return internalLoadFromCache(dictKey, _params);
        }

        // The empty map goes in before reading, so a file that cannot be parsed leaves an empty
        // dictionary and later calls return null without reading it again.
        mCache.put(dictKey, new HashMap<String, String[]>());
        readAssetIntoCache(dictKey, generateFilePath(FOLDER_ERRORS, rawAccessorySize + "x1", locale.toString(), FILE_PREFIX));

        return internalLoadFromCache(dictKey, _params);

    }

    /**
     * Builds a new array, so promptPanel itself is not changed. Each line is trimmed and stripped
     * of backslashes, every occurrence of from is replaced, and the result is centered.
     */
    public String[] replaceAndRecenter(String[] promptPanel, String from, String to, int rawAccessorySize) {
        String[] array = new String[promptPanel.length];

        for (int i = 0; i < array.length; i++) {
            String line = promptPanel[i].trim().replace("\\", "");
            if (line.contains(from)) {
                array[i] = line.replace(from, to);
                continue;
            }
            array[i] = line;
        }

        return centerArrayLines(array, rawAccessorySize);
    }


    /**
     * Centers the string lines to the correct position in the accessory.
     *
     * @param originalArray original array of lines without centering
     * @param rawAccessorySize   line width of the accessory
     * @return centered string array
     */
    public static String[] centerArrayLines(String[] originalArray, int rawAccessorySize) {
        // Non-positive widths, such as the -1 that selects "vipa", return the same array unchanged
        // and unpadded.
        if (rawAccessorySize <= 0) {
            return originalArray;
        }

        String[] array = new String[originalArray.length];

        for (int i = 0; i < originalArray.length; i++) {
            array[i] = center(originalArray[i], rawAccessorySize);
        }
        return array;
    }

    /**
     * Centers the string to the correct position in the accessory.
     *
     * @param _original original string without centering
     * @param _size   accessory size
     * @return centered string
     */
    public static String center(String _original, int _size) {
        // Pads _size blanks on both sides, then cuts a window exactly _size characters wide around
        // the middle. Example: "Hi" with 6 gives a 14-character line, blanks = 7 - 3 = 4, and
        // substring(4, 10) is "  Hi  ". Text longer than _size is cropped on both sides. The
        // division is done on ints before the result becomes a float.
        String line = String.format("%" + _size + "s%s%" + _size + "s", "", _original, "");
        float blanks = line.length() / 2 - _size / 2;

        return line.substring((int) blanks, (int) (blanks + _size));
    }

    private String[] internalLoadFromCache(String dictKey, String promptKey) {
        Map<String, String[]> localizationDict = mCache.get(dictKey);
        if (localizationDict == null) {
            return null;
        }

        String[] result = localizationDict.get(promptKey);
        if (result == null) {
            return null;
        }

        // Returns a copy because getCenteredLocalizationArray writes into the array, which with
        // width <= 0 is this copy itself, and that would otherwise change the cached lines.
        return Arrays.copyOf(result, result.length);
    }

    /**
     * Example: de_AT at width 40 gives "40x2;de_DE", width 10 gives "20x4;…", and width -1 gives
     * "vipa;…".
     */
    private String buildKey(Locale locale, int rawAccessorySize) {
        locale = checkAndAssignLocaleWithFallbackToLanguage(locale);
        return displaySizeForAccessory(rawAccessorySize) + KEY_SEPARATOR + locale.toString();
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
        // Clears both display and error dictionaries; the next lookup reads the assets again.
        mCache.clear();
    }

    private boolean internalLoadIntoCache(String key) {
        // Replaces any existing dictionary for the key with an empty one before reading, so a
        // reload discards the old entries.
        mCache.put(key, new HashMap<String, String[]>());
        String displaySize = key.split(";")[0];
        String locale = key.split(";")[1];

        for (String prefix : LOCALIZATION_FILES_PREFIXES) {
            readAssetIntoCache(key, generateFilePath("displays", displaySize, locale, prefix));
        }

        return true;
    }

    private String generateFilePath(String folder, String displaySize, String locale, String prefix) {
        // Example: folder "displays", size "20x4", locale "en_US", prefix "prompts" gives
        // i18n/displays/20x4/prompts-20x4-en_US.json.
        return String.format("i18n/%s/%s/%s-%s-%s.json", folder, displaySize, prefix, displaySize, locale);
    }

    private void readAssetIntoCache(String dictKey, String filePath) {
        String content = AssetsHandler.getInstance().readAssetIntoString(filePath);
        try {
            // Expects an object whose "localization" member maps each prompt key to an array of
            // lines. On a JSONException the error is logged and the rest of the file is skipped,
            // while keys already stored stay in the cache.
            JSONObject localizedDisplay = new JSONObject(content);
            JSONObject localization = localizedDisplay.getJSONObject("localization");
            Iterator<?> keys = localization.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONArray value = localization.optJSONArray(key);
                String[] valueArray = new String[value.length()];

                for (int i = 0; i < value.length(); i++) {
                    valueArray[i] = value.getString(i);
                }

                mCache.get(dictKey).put(key, valueArray);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Can't read asset=" + filePath, e);
        }
    }

    private String displaySizeForAccessory(int rawAccessorySize) {
        // -1 selects the "vipa" dictionary and bypasses the width table.
        if (rawAccessorySize == -1) {
            return "vipa";
        }

        for (int[] def : DISPLAY_SIZES) {
            if (rawAccessorySize >= def[0]) {
                return def[0] + "x" + def[1];
            }
        }

        // Widths below every table entry fall back to "20x4".
        return DEFAULT_DISPLAY_SIZE;
    }

    /**
     * Exact match first, then the first supported locale with the same language, then en_US.
     * Examples: fr_CA gives fr_FR, ja_JP gives en_US, and null gives en_US.
     */
    public static Locale checkAndAssignLocaleWithFallbackToLanguage(Locale _locale) {
        if (_locale == null) {
            return FALLBACK_DEFAULT;
        }

        for (Locale supportedLocale : supportedLocales) {
            if (supportedLocale.equals(_locale)) {
                return supportedLocale;
            }
        }

        for (Locale supportedLocale : supportedLocales) {
            if (supportedLocale.getLanguage().equals(_locale.getLanguage())) {
                return supportedLocale;
            }
        }

        return FALLBACK_DEFAULT;
    }

    public static String getInApiFormat(Locale locale) {
        // Example: en_US becomes "en-US".
        return locale.toString().replace("_", "-");
    }
}
