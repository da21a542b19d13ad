package io.mpos.core.network.gateway.support.format;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Expiry dates as the gateway writes them, for example "2030-05-01".
 */
public class ExpiryDateFormat extends SimpleDateFormat {

    public ExpiryDateFormat() {
        super("yyyy-MM-dd", Locale.US);
    }
}
