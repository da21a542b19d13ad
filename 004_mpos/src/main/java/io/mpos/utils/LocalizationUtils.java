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

}
