/*
 * Loads localized display text as arrays of lines from JSON assets, fills in $...$ variables and
 * centers each line to a display width. A single shared instance keeps one HashMap cache, with no
 * synchronization. The outer key is a display size plus a locale, such as "20x4;en_US", and it
 * maps prompt keys to their lines. Most getters build that key through locale fallback and width
 * bucketing, read from the cache, reload the prompts and reasons files for the key on a miss, then
 * substitute and center a copy of the lines. Error texts use a separate "<width>x1;<locale>" cache
 * entry that is read from the errors folder.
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
     * internalLoadIntoCache splits keys on a literal ";", so this separator and that split must
     * stay the same.
     */
    private static final String KEY_SEPARATOR = ";";
    /**
     * Both files for a key are read into the same map in this order, so a key that appears in both
     * files ends up with the reasons lines.
     */
    private static final String[] LOCALIZATION_FILES_PREFIXES = {"prompts", "reasons"};

    private static final LocalizationServer INSTANCE = new LocalizationServer();

    /**
     * Order matters: the language fallback returns the first entry with a matching language, so
     * any English locale resolves to Locale.US.
     */
    public static Locale[] supportedLocales = new Locale[]{
            Locale.US,
            Locale.GERMANY,
            Locale.FRANCE,
            Locale.ITALY,
            new Locale("nl", "BE"),
            new Locale("pt", "PT"),
            new Locale("es", "ES"),
            new Locale("fi", "FI"),
            new Locale("pl", "PL"),
            new Locale("sv", "SE")
    };
    public static final Locale FALLBACK_DEFAULT = Locale.US;

    public static final int DEFAULT_SYSTEM_DISPLAY_SIZE = 40;

    /**
     * Widths are in descending order and the first bucket whose width is at most lineWidth wins:
     * 45 gives "40x2", 25 gives "20x4", and 10 matches nothing and keeps the "20x4" default.
     */
    private static final int[][] DISPLAY_SIZES = {{40, 2}, {20, 4}};
    private static final String DEFAULT_DISPLAY_SIZE = "20x4";

    private AtomicBoolean mErrorCacheInitialized = new AtomicBoolean(false);

    /**
     * Cache of i18n resource files.
     * Keys are display size + Locale
     */
    private Map<String, Map<String, String[]>> mCache;

    private LocalizationServer() {
        mCache = new HashMap<>();
    }

    public static LocalizationServer getInstance() {
        return INSTANCE;
    }

    /**
     * A miss reloads the files even when the key was already loaded, because internalLoadIntoCache
     * replaces the whole map for that key.
     */
    public boolean promptExists(String key, Locale locale, int lineWidth) {
        if (key.equals("")) {
            return false;
        }

        String cacheKey = buildKey(locale, lineWidth);

        if (internalLoadFromCache(cacheKey, key) != null) {
            // resource exists in cache
            return true;
        }

        // if not, try to load from local assets
        internalLoadIntoCache(cacheKey);

        if (internalLoadFromCache(cacheKey, key) != null) {
            // resource exists in cache
            return true;
        }

        // there is no resource for it
        return false;
    }

    /**
     * Returns lines that are already centered, and null with a warning when neither the cache nor
     * a fresh load of the assets has the key.
     */
    private String[] getLocalizationArray(String key, Locale locale, int lineWidth) {
        if (key.equals("")) {
            return null;
        }

        String cacheKey = buildKey(locale, lineWidth);

        String[] lines;

        if ((lines = internalLoadFromCache(cacheKey, key)) != null) {
            // resource exists in cache
            return centerArrayLines(lines, lineWidth);
        }

        // if not, try to load from local assets
        internalLoadIntoCache(cacheKey);

        if ((lines = internalLoadFromCache(cacheKey, key)) != null) {
            // resource exists in cache
            return centerArrayLines(lines, lineWidth);
        }

        // there is no resource for it
        Log.w(TAG, "Could not load localization for prompt=" + key + ", key=" + cacheKey +
                ", locale=" + locale + ", lineWidth=" + lineWidth);
        return null;
    }

    public String[] getCenteredLocalizationArray(Locale locale, int lineWidth, LocalizationPrompt prompt, String... parameters) {
        return getCenteredLocalizationArray(locale, lineWidth, prompt.getKey(), parameters);
    }

    /**
     * The lines come back centered, and they are centered again at the end so that the centering
     * matches the substituted text.
     */
    public String[] getCenteredLocalizationArray(Locale locale, int lineWidth, String key, String... parameters) {
        String[] localizationArray = getLocalizationArray(key, locale, lineWidth);

        if (localizationArray == null) {
            return null;
        }

        if (parameters != null && parameters.length > 0) {
            for (String substitute : parameters) {
                // find the index of the long substitutable string
                for (int i = 0; i < localizationArray.length; i++) {
                    String line = localizationArray[i];

                    // line contains substitutable string
                    if (line.contains("$")) {
                        // The regex is greedy, so everything from the first to the last '$' on the
                        // line is replaced: "Amount $AMT$" with "10.00" becomes "Amount 10.00".
                        // Because the line then holds no '$', the next parameter moves on to a
                        // later line, and a parameter left with no '$' line is ignored.
                        localizationArray[i] = line.replaceAll("\\$.*\\$", Matcher.quoteReplacement(substitute));
                        // only the first substitutable line takes this substitute
                        break;
                    }
                }
            }
        }

        return centerArrayLines(localizationArray, lineWidth);
    }

    public String[] getCenteredLocalizationArray(final LocalizationPromptParameters parameters) {
        return getLocalizationArrayWithReplacedVariables(parameters, true);
    }

    public String[] getLocalizationArray(final LocalizationPromptParameters parameters) {
        return getLocalizationArrayWithReplacedVariables(parameters, false);
    }

    /**
     * getLocalization returns a cached copy, so filling variables in place leaves the cached lines
     * unchanged. Centering is done again after substitution because the variables change the line
     * lengths.
     */
    private String[] getLocalizationArrayWithReplacedVariables(LocalizationPromptParameters parameters, boolean isCentered) {
        String[] result = getLocalization(parameters);

        if (result == null) {
            return null;
        }

        if (isCentered) {
            result = centerArrayLines(result, parameters.getLineWidth());
        }

        replaceVariable(parameters.getArguments(), result);

        if (isCentered) {
            result = centerArrayLines(result, parameters.getLineWidth());
        }

        return result;
    }

    /**
     * The first prioritized full prompt (the sub-prompt for the transaction type and workflow
     * before the main prompt) that has lines gives the result.
     */
    private String[] getLocalization(final LocalizationPromptParameters prompt) {
        if (prompt == null || prompt.getMainPrompt() == null || prompt.getMainPrompt().equals("")) {
            return null;
        }

        String key = buildKey(prompt.getLocale(), prompt.getLineWidth());
        // Assets are loaded only when the key is absent. The other getters instead reload whenever
        // a single prompt is missing.
        if (!mCache.containsKey(key)) {
            internalLoadIntoCache(key);
        }
        for (String fullPrompt : LocalizationPromptParameters.getPrioritizedFullPrompts(prompt.getMainPrompt(), prompt.getTransactionType(), prompt.getWorkflowType())) {
            String[] localize = internalLoadFromCache(key, fullPrompt);
            if (localize != null) {
                return localize;
            }
        }
        Log.w(TAG, "Could not load localization for prompt=" + prompt + ", key=" + key + ", locale="
                + prompt.getLocale() + ", lineWidth=" + prompt.getLineWidth());
        return null;
    }

    /**
     * Each argument replaces the variable (between '$') in the first line still containing '$'.
     * For example "Currency: $CUR$" with "EUR" becomes "Currency: EUR".
     */
    private void replaceVariable(final String[] arguments, String[] result) {
        if (arguments != null) {
            for (String argument : arguments) {
                for (int i = 0; i < result.length; i++) {
                    String line = result[i];
                    if (line.contains("$")) {
                        // quoteReplacement makes '$' and '\' in the argument literal, and a null
                        // argument becomes "".
                        result[i] = line.replaceAll("\\$.*\\$", argument == null ? "" : Matcher.quoteReplacement(argument));
                        break;
                    }
                }
            }
        }
    }

    public String[] getCenteredLocalizationError(final LocalizationPromptParameters parameters) {
        return getCenteredLocalizationError(parameters.getLocale(), parameters.getLineWidth(), parameters.getMainPrompt());
    }

    /**
     * The width is used exactly here, not bucketed: width 20 gives the key "20x1;en_US" and the
     * path "i18n/errors/20x1/errors-20x1-en_US.json".
     */
    public String[] getCenteredLocalizationError(Locale locale, int lineWidth, String errorKey) {
        locale = checkAndAssignLocaleWithFallbackToLanguage(locale);
        String cacheKey = lineWidth + "x1" + KEY_SEPARATOR + locale.toString();

        if (!mCache.containsKey(cacheKey)) {
            // The empty map goes in before the file is read, so a missing or unreadable file is
            // not retried until clearCache runs.
            mCache.put(cacheKey, new HashMap<String, String[]>());
            readAssetIntoCache(cacheKey, generateFilePath("errors", lineWidth + "x1", locale.toString(), "errors"));
        }

        if (mCache.get(cacheKey).containsKey(errorKey)) {
            return centerArrayLines(mCache.get(cacheKey).get(errorKey), lineWidth);
        } else {
            return null;
        }
    }

    /**
     * Each line is trimmed and stripped of every backslash before target is replaced literally,
     * not as a regex, and then the lines are centered.
     */
    public String[] replaceAndRecenter(String[] pPrompt, String target, String replacement, int lineWidth) {
        String[] returnArray = new String[pPrompt.length];

        for (int i = 0; i < pPrompt.length; i++) {
            String line = pPrompt[i].trim();

            line = line.replace("\\", "");

            if (!line.contains(target)) {
                returnArray[i] = line;
            } else {
                returnArray[i] = line.replace(target, replacement);
            }
        }

        return centerArrayLines(returnArray, lineWidth);
    }

    public static String[] centerArrayLines(String[] lines, int width) {
        // A width of zero or less, such as the -1 used for "vipa", returns the same array
        // uncentered.
        if (width <= 0) {
            return lines;
        }

        String[] array = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            array[i] = center(lines[i], width);
        }

        return array;
    }

    /**
     * Pads width spaces on each side and takes the middle width characters. For width 4 and "ab",
     * "    ab    " has length 10, giving start 3 and the result " ab ". For width 5 the odd extra
     * space goes to the right, giving " ab  ". A line longer than width is cut at both ends:
     * "abcdef" at width 4 gives "bcde".
     */
    public static String center(String s, int width) {
        String spaces = "%" + width + "s";
        String format = spaces + "%s" + spaces;

        String output = String.format(format, "", s, "");

        // The length is halved with integer division before it becomes a float, so the fraction is
        // always zero.
        float position = output.length() / 2;
        int start = (int) (position - (width / 2));
        int end = start + width;

        return output.substring(start, end);
    }

    /**
     * Try to load from cache
     */
    private String[] internalLoadFromCache(String key, String prompt) {
        Map<String, String[]> map = mCache.get(key);
        if (map == null) {
            return null;
        }

        String[] value = map.get(prompt);
        if (value == null) {
            return null;
        }

        // Returns a copy because callers write substituted lines into the array, and those writes
        // must not alter the cached text.
        return Arrays.copyOf(value, value.length);
    }

    /**
     * For example, Locale("de","AT") with width 40 resolves to "40x2;de_DE".
     */
    private String buildKey(Locale locale, int lineWidth) {
        locale = checkAndAssignLocaleWithFallbackToLanguage(locale);

        StringBuilder b = new StringBuilder();
        b.append(displaySizeForAccessory(lineWidth));
        b.append(KEY_SEPARATOR);
        b.append(locale.toString());

        return b.toString();
    }

    public void clearCache() {
        mCache.clear();
    }

    private void internalLoadIntoCache(String key) {
        mCache.put(key, new HashMap<String, String[]>());

        // Key is formed like:  "20x4;en_US"
        String displaySize = key.split(";")[0];
        String locale = key.split(";")[1];

        for (String prefix : LOCALIZATION_FILES_PREFIXES) {
            readAssetIntoCache(key, generateFilePath("displays", displaySize, locale, prefix));
        }
    }

    private String generateFilePath(String folder, String displaySize, String locale, String prefix) {
        StringBuilder b = new StringBuilder();
        b.append("i18n/").append(folder).append("/");
        b.append(displaySize).append("/");
        // For example: "i18n/displays/20x4/prompts-20x4-en_US.json".
        b.append(prefix).append("-").append(displaySize).append("-").append(locale).append(".json");

        return b.toString();
    }

    private void readAssetIntoCache(String key, String path) {
        String json = AssetsHandler.getInstance().readAssetIntoString(path);

        try {
            JSONObject localizationJson = new JSONObject(json);

            // navigate down the data structure
            JSONObject localization = localizationJson.getJSONObject("localization");

            // "for each key"
            Iterator<String> keys = localization.keys();
            while (keys.hasNext()) {
                String localeKey = keys.next();

                // extract line array
                JSONArray jsonLines = localization.optJSONArray(localeKey);
                String[] lines = new String[jsonLines.length()];
                for (int i = 0; i < jsonLines.length(); i++) {
                    lines[i] = jsonLines.getString(i);
                }

                // store the lines in the cache
                mCache.get(key).put(localeKey, lines);
            }
        } catch(JSONException exception) {
            Log.e(TAG, "Can't read asset=" + path, exception);
        }
    }

    private String displaySizeForAccessory(int lineWidth) {

        String format = DEFAULT_DISPLAY_SIZE;

        // -1 selects the "vipa" asset folder in place of a size bucket.
        if(lineWidth == -1) {
            return "vipa";
        }

        for (int[] possibleFormat : DISPLAY_SIZES) {
            if (lineWidth >= possibleFormat[0]) {
                format = possibleFormat[0] + "x" + possibleFormat[1];
                break;
            }
        }

        return format;
    }

    /**
     * An exact match comes first, then the first supported locale with the same language, then
     * Locale.US. For example, fr_CA gives Locale.FRANCE and ja_JP gives Locale.US.
     */
    public static Locale checkAndAssignLocaleWithFallbackToLanguage(Locale locale) {
        if (locale == null) {
            return FALLBACK_DEFAULT;
        }

        // return a full match if supported
        for (Locale element : supportedLocales) {
            if (element.equals(locale)) {
                return element;
            }
        }

        // fallback to language if possible
        for (Locale element : supportedLocales) {
            if (element.getLanguage().equals(locale.getLanguage())) {
                return element;
            }
        }

        return FALLBACK_DEFAULT;
    }

    /**
     * Converts Java's underscore form to a hyphen, so en_US becomes "en-US".
     */
    public static String getInApiFormat(Locale locale) {
        return locale.toString().replace("_", "-");
    }
}
