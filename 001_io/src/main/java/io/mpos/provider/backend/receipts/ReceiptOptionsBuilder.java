/*
 * Builds the query fragment that asks the backend to include merchant and customer receipts
 * rendered with a given language, region and time zone. The three values are serialized to JSON
 * through the supplied ObjectMapper, URL-encoded once, and appended to both receipt field names.
 * The locale variant first resolves the locale, then uses its API language as both language and
 * region, with the default time zone.
 */
package io.mpos.provider.backend.receipts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.dto.util.ReceiptParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public final class ReceiptOptionsBuilder {

    private ObjectMapper mapper;

    public ReceiptOptionsBuilder(final ObjectMapper objectMapper) {
        mapper = objectMapper;
    }

    public final String buildOptionsForLocale(final Locale locale) {
        final Locale checkedLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
        final String language = LocalizationServer.getInApiFormat(checkedLocale);
        final String timeZoneId = TimeZone.getDefault().getID();
        return buildEncodedOptions(language, language, timeZoneId);
    }

    public final String buildOptions(final String language, final String region, final String timeZoneId) {
        return buildEncodedOptions(language, region, timeZoneId);
    }

    private String buildEncodedOptions(final String language, final String region, final String timeZoneId) {
        try {
            final String options = serializeParams(language, region, timeZoneId);
            final String string = URLEncoder.encode(options, "UTF-8");
            // Only the JSON is encoded, while the fields[] names stay literal, and the same
            // encoded string follows both receipt names.
            return "fields[]=merchantReceipt" + string + "&fields[]=customerReceipt" + string;
        } catch (UnsupportedEncodingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            // On an encoding failure the whole fragment is empty. A JSON failure instead yields
            // empty options, which gives fields[]=merchantReceipt&fields[]=customerReceipt.
            return "";
        }
    }

    private String serializeParams(final String language, final String region, final String timeZoneId) {
        try {
            final ReceiptParams params = new ReceiptParams(language, region, timeZoneId);
            return mapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            return "";
        }
    }
}
