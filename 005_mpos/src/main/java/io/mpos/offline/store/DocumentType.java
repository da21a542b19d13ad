/*
 * Ties each stored payload class to a label that names its database. A factory looks up the label
 * by class and opens a store for it.
 */
package io.mpos.offline.store;

import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

public enum DocumentType {

    TRANSACTION("transaction", LocalOfflineTransactionDTO.class),
    CONFIGURATION("configuration", LocalConfigurationDto.class),
    METRICS("metrics", BackendMetricsDTO.class);

    private String label;
    private Class type;

    DocumentType(String label, Class type) {
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public Class getType() {
        return type;
    }

    /**
     * Matching is by exact class equality, so a subclass of a registered class finds nothing. An
     * unregistered class returns null, and the factory then returns no store.
     */
    public static DocumentType forType(Class<?> type) {
        for (DocumentType item : values()) {
            if (item.getType().equals(type)) {
                return item;
            }
        }
        return null;
    }
}
