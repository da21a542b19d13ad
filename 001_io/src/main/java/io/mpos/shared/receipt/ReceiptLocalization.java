package io.mpos.shared.receipt;

import java.util.Map;

/**
 * The receipt texts of one locale, read from a receipt asset: the label of each line item key
 * and, per key, the localized text of raw values.
 */
public class ReceiptLocalization {

    private Map<String, String> labels;
    private Map<String, Map<String, String>> values;

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public Map<String, Map<String, String>> getValues() {
        return values;
    }

    public void setValues(Map<String, Map<String, String>> values) {
        this.values = values;
    }
}
