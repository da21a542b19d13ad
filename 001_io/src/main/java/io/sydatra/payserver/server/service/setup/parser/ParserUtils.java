package io.sydatra.payserver.server.service.setup.parser;

import java.util.Locale;

public final class ParserUtils {
    private ParserUtils() {
    }

    /**
     * Reads a configured locale such as "de_DE" or "en-US".
     */
    public static Locale convertToLocale(String localeString) {
        return Locale.forLanguageTag(localeString.trim().replace('_', '-'));
    }
}
