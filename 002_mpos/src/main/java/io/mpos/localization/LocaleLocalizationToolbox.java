/*
 * Adds a way to set the Locale to the inherited LocalizationToolbox contract.
 */
package io.mpos.localization;

import io.mpos.platform.LocalizationToolbox;

import java.util.Locale;

public interface LocaleLocalizationToolbox extends LocalizationToolbox {
    void setLocale(Locale locale);
}
