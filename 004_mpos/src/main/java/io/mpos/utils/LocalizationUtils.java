package io.mpos.utils;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;

public final class LocalizationUtils {

    public static String[] getCenteredStrings(LocalizationPrompt prompt) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(prompt).build());
    }

    public static String[] getCenteredStrings(LocalizationPromptParameters parameters) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);
    }

    /**
     * Trims in place and returns the same array. A null array returns null, and a null element
     * throws NullPointerException.
     */
    public static String[] trimAll(String[] values) {
        if (values == null)
            return null;
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            values[i] = value.trim();
        }
        return values;
    }

    /**
     * Replaces the string values of the given JSON keys with "***".
     */
    public static String maskValues(String content, String[] names) {
        String result = content;
        for (String name : names) {
            // Each name is used as regex text. Only quoted string values match, and the spacing is
            // normalized: {"pin" : "1234"} becomes {"pin":"***"}, while {"pin":1234} is left
            // unchanged.
            result = result.replaceAll(String.format("\"%s\"\\s*:\\s*\"[^\"]*\"", name),
                    String.format("\"%s\":\"***\"", name));
        }
        return result;
    }

    /**
     * Joins the non-null values with the separator, in order: (", ", {"a", null, "b"}) gives
     * "a, b". No values give "".
     */
    public static String joinNonNull(String separator, String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Joins the lines of both arrays pairwise, line i of the first with line i of the second. The
     * result is as long as the longer array; a line missing from one array is left out.
     */
    public static String[] joinPairs(String[] first, String[] second, String separator) {
        String[] result = new String[Math.max(first.length, second.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = joinNonNull(separator, i < first.length ? first[i] : null, i < second.length ? second[i] : null);
        }
        return result;
    }

}
