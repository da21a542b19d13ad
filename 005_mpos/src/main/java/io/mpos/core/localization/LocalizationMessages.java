package io.mpos.core.localization;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;

/**
 * Localized display lines for a prompt, and their formatting for process details.
 */
public final class LocalizationMessages {

    private LocalizationMessages() {
    }

    public static String[] localize(LocalizationPromptParameters parameters) {
        return LocalizationServer.getInstance().getLocalizationArray(parameters);
    }

    public static String[] format(String[] lines) {
        return DisplayLineHelper.format(lines);
    }
}
