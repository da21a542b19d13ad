/*
 * Produces the query-string fragment that asks the backend to include merchant and customer
 * receipts. The receipt parameters (language, region and time zone) are serialized to JSON with
 * the supplied ObjectMapper, URL-encoded, and appended to two fields[] entries. A failure is
 * logged and yields a shorter or empty string instead of an exception.
 */
package io.mpos.provider.backend.options;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.dto.util.ReceiptParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class ReceiptOptionsBuilder {

    private ObjectMapper objectMapper;

    public ReceiptOptionsBuilder(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public String buildOptions(Locale locale) {
        // The locale is normalized first, and its API-format string is then used for both language
        // and region. The time zone is the JVM's default zone ID, not one chosen by the caller.
        locale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
        String localeString = LocalizationServer.getInApiFormat(locale);

        String timeZone = TimeZone.getDefault().getID();

        return buildEncodedOptions(localeString, localeString, timeZone);
    }

    public String buildOptions(String language, String region, String timeZone) {
        return buildEncodedOptions(language, region, timeZone);
    }

    private String buildEncodedOptions(String language, String region, String timeZone) {
        try {
            String encodedReceiptParams = URLEncoder.encode(serializeReceiptParams(language, region, timeZone), "UTF-8");
            // Both receipt fields carry the same encoded JSON, so braces and quotes are sent as
            // %7B and %22. If serialization failed, the result is just
            // "fields[]=merchantReceipt&fields[]=customerReceipt".
            return "fields[]=merchantReceipt" + encodedReceiptParams + "&fields[]=customerReceipt" + encodedReceiptParams;
        } catch (UnsupportedEncodingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            return "";
        }
    }

    private String serializeReceiptParams(String language, String region, String timeZone) {
        try {
            ReceiptParams receiptParams = new ReceiptParams(language, region, timeZone);
            return objectMapper.writeValueAsString(receiptParams);
        } catch (JsonProcessingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            return "";
        }
    }

}
