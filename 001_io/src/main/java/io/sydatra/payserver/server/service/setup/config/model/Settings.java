/*
 * Settings section of the configuration file: a transactions block and a locale string.
 */
package io.sydatra.payserver.server.service.setup.config.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Settings {
    /**
     * Bound to the "transactions" key. The initializer keeps it non-null when the key is absent,
     * which matters because the parser chains getters on it without checks.
     */
    @JsonProperty("transactions")
    private TransactionsSettings transactionsSettings = new TransactionsSettings();
    private String locale;

    public TransactionsSettings getTransactionsSettings() {
        return transactionsSettings;
    }

    public void setTransactionsSettings(TransactionsSettings transactionsSettings) {
        this.transactionsSettings = transactionsSettings;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

}
