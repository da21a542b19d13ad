/*
 * Loads the receipt labels and value translations for a locale from a bundled JSON asset.
 * LocalizationServer first narrows the locale, possibly to its language alone. The result is
 * turned into the path i18n/receipts/receipt-<locale>.json, which AssetsHandler resolves and
 * BackendObjectMapper parses into a ReceiptLocalization.
 */
package io.mpos.internal.receipt;

import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.shared.receipt.ReceiptLocalization;

import java.io.IOException;
import java.util.Locale;

public final class ReceiptAssetsLoader {

    private final AssetsHandler assetsHandler;

    public ReceiptAssetsLoader(final AssetsHandler assetsHandler) {
        this.assetsHandler = assetsHandler;
    }

    public final ReceiptLocalization loadReceiptLocalization(final Locale locale) {
        try {
            Locale localeToUse;
            localeToUse = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);

            final String assetAdress = "i18n/receipts/receipt-" + localeToUse + ".json";

            ReceiptLocalization receiptLocalization = null;
            BackendObjectMapper backendObjectMapper;
            backendObjectMapper = new BackendObjectMapper();
            receiptLocalization = backendObjectMapper.readValue(assetsHandler.resolveAndCheckAsset(assetAdress), ReceiptLocalization.class);
            return receiptLocalization;
        } catch (final IOException e) {
            Log.e(getClass().getSimpleName(), "failed to create receipt factory", e);
            return null;
        }
    }
}
