package io.mpos.shared.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeHelper {

    /**
     * SimpleDateFormat output for this pattern can differ by platform, for example "+01:00",
     * "+0100", "Z" or "GMT". timeZoneToOffsetString normalizes all of these to the colon form.
     */
    private static final String TIME_ZONE_DATE_FORMAT = "ZZZZZ";
    private static final Pattern TIME_ZONE_EXPECTED_PATTERN = Pattern.compile("^([+|-]\\d\\d):(\\d\\d)$");
    private static final Pattern TIME_ZONE_REPLACE_PATTERN = Pattern.compile("^([+|-]\\d\\d)(\\d\\d)$");

    private static final int ISO_8601_TIME_ZONE_GROUP_ID = 1;
    private static final String ISO_8601_DATE_FORMAT = "(([+|-]\\d{2}):(\\d{2}))$";
    private static final Pattern ISO_8601_REGEX = Pattern.compile(ISO_8601_DATE_FORMAT);

    public static String getCurrentTimeZoneString(){
        return timeZoneToOffsetString(getCurrentTimeZone());
    }

    /**
     * Returns the default time zone as a GMT offset time zone.
     */
    public static TimeZone getCurrentTimeZone() {
        // The offset is taken at the current instant, so the returned zone is fixed and does not
        // follow later daylight-saving changes. Example: "+02:00" becomes "GMT+02:00".
        String timezone = timeZoneToOffsetString(TimeZone.getDefault());
        return TimeZone.getTimeZone("GMT" + timezone);
    }

    /**
     * Returns the offset string of the given time zone
     * @param timeZone the time zone, or null for the current time zone
     * @return offset in the format +01:00, +00:00, -02:00; the current time zone's offset if the time zone is missing
     */
    public static String getTimeZoneFromCreatedTimeZone(TimeZone timeZone) {
        if (timeZone != null) {
            return timeZoneToOffsetString(timeZone);
        } else {
            return getCurrentTimeZoneString();
        }
    }

    /**
     * converts TimeZone to the format +01:00, +00:00 (also for GMT), -02:00, or null for nulls and unexpected formats
     */
    public static String timeZoneToOffsetString(TimeZone timeZone){
        if(timeZone == null){
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_ZONE_DATE_FORMAT);
        simpleDateFormat.setTimeZone(timeZone);
        String ret = simpleDateFormat.format(new Date());
        if(ret.equalsIgnoreCase("Z") || ret.equalsIgnoreCase("GMT")) {
            ret = "+00:00";
        }
        else if(!TIME_ZONE_EXPECTED_PATTERN.matcher(ret).matches()) {
            Matcher matcher = TIME_ZONE_REPLACE_PATTERN.matcher(ret);
            if(matcher.matches()) {
                // Example: "+0130" becomes "+01:30".
                ret = String.format("%s:%s", matcher.group(1), matcher.group(2));
            }
            else {
                return null;
            }
        }
        return ret;
    }

    /**
     * Only a trailing ±hh:mm offset is recognized. A "Z" suffix, a missing offset, or null or
     * empty input all give null. Example: "10:00:00+02:00" gives GMT+02:00.
     */
    public static TimeZone extractTimeZoneFromIso8601String(String iso8601String) {
        TimeZone result = null;
        if (iso8601String != null && !iso8601String.isEmpty()) {
            Matcher matcher = ISO_8601_REGEX.matcher(iso8601String);
            if (matcher.find()) {
                String timeZoneString = matcher.group(ISO_8601_TIME_ZONE_GROUP_ID);
                result = TimeZone.getTimeZone("GMT" + timeZoneString);
            }
        }
        return result;
    }
}
