/*
 * Builds the query-string fragment that asks the backend to include merchant and customer
 * receipts, parameterized by the device locale and the JVM default time zone. buildOptions derives
 * the values, toJson serializes them with the injected ObjectMapper, and encodeReceiptFields
 * URL-encodes that JSON and attaches it to both receipt field names.
 */
package io.mpos.backend.options;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.platform.DeviceInformation;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.dto.util.ReceiptParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

public class ReceiptOptionsBuilder {

    private ObjectMapper mapper;

    public ReceiptOptionsBuilder(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public String buildOptions(DeviceInformation deviceInformation) {
        // The same region string is later passed as both the locale and the region argument of
        // ReceiptParams.
        String region = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(deviceInformation.getLocale()));
        // The time zone comes from the JVM default, not from the device information.
        String timezone = TimeZone.getDefault().getID();
        return encodeReceiptFields(region, region, timezone);
    }

    private String encodeReceiptFields(String locale, String region, String timezone) {
        try {
            String json = toJson(locale, region, timezone);
            // The JSON is encoded once and reused for both fields; URLEncoder turns braces, quotes
            // and colons into percent escapes and spaces into plus signs.
            String encode = URLEncoder.encode(json, "UTF-8");
            return "fields[]=merchantReceipt" + encode + "&fields[]=customerReceipt" + encode;
        } catch (UnsupportedEncodingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            return "";
        }
    }

    private String toJson(String locale, String region, String timezone) {
        ReceiptParams params = null;
        try {
            params = new ReceiptParams(locale, region, timezone);
            return mapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            // On failure toJson returns an empty string, which encodes to nothing, giving
            // fields[]=merchantReceipt&fields[]=customerReceipt.
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            return "";
        }
    }
}
