/*
 * Builds the query fragment that asks the backend for merchant and customer receipts in a given
 * locale and time zone. buildReceiptOptions collects the locale values and the device time zone.
 * toJson serializes them as ReceiptParams with the supplied mapper. encodeOptions URL-encodes that
 * JSON once and attaches it to both receipt fields.
 */
package io.mpos.network.sydatra.support;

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

    private static final String TAG = "ReceiptOptionsBuilder";

    private ObjectMapper objectMapper;

    public ReceiptOptionsBuilder(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public String buildReceiptOptions(Locale locale) {
        // The requested locale passes through a check with a fallback to its language; the
        // device's default locale is passed separately in its unchecked form.
        String api = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale));
        String rawLocaleString = LocalizationServer.getInApiFormat(Locale.getDefault());
        String timezone = TimeZone.getDefault().getID();
        return encodeOptions(api, rawLocaleString, timezone);
    }

    private String encodeOptions(String locale, String rawLocaleString, String timezone) {
        String paramString;

        try {
            paramString = URLEncoder.encode(toJson(locale, rawLocaleString, timezone), "UTF-8");

            // The same encoded JSON follows both field names with no separator; for example, the
            // JSON {"a":1} encodes to %7B%22a%22%3A1%7D and gives
            // fields[]=merchantReceipt%7B%22a%22%3A1%7D&fields[]=customerReceipt%7B%22a%22%3A1%7D.
            return String.format("fields[]=merchantReceipt%s&fields[]=customerReceipt%s", paramString, paramString);

        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "Cannot build receipt options", e);
            // Callers then receive an empty string, so their paths end in "?" or "&" with no
            // receipt fields.
            return "";
        }
    }

    private String toJson(String locale, String rawLocaleString, String timezone) {
        String jsonString;

        try {
            ReceiptParams params = new ReceiptParams(locale, rawLocaleString, timezone);

            jsonString = objectMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            Log.w(TAG, "Cannot build receipt options", e);
            // The empty text is still wrapped by encodeOptions, which gives
            // "fields[]=merchantReceipt&fields[]=customerReceipt".
            return "";
        }

        return jsonString;
    }
}
