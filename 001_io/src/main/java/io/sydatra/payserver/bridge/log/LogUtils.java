package io.sydatra.payserver.bridge.log;

import org.slf4j.Logger;

public final class LogUtils {
    private LogUtils() {
    }

    /**
     * A run of asterisks as long as the secret, e.g. 6 gives "******".
     */
    public static String maskPassword(int length) {
        return "*".repeat(length);
    }

    /**
     * Logs a received frame with the value of its merchantSecret masked.
     */
    public static void logFrame(Logger logger, String frameText) {
        logger.info("Frame text={}", frameText.replaceAll("(\"merchantSecret\"\\s*:\\s*\")[^\"]*(\")", "$1***$2"));
    }
}
