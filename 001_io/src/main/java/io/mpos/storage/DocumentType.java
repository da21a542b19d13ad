package io.mpos.storage;

import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

/**
 * Document type information: a name and the class of the stored documents.
 */
public enum DocumentType {
    /**
     * Each class appears only once, because findByType returns the first constant whose class
     * matches.
     */
    TRANSACTION("transaction", LocalOfflineTransactionDTO.class),
    CONFIGURATION("configuration", LocalConfigurationDto.class),
    METRICS("metrics", BackendMetricsDTO.class);

    private String name;

    private Class type;

    DocumentType(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Finds the correct document type for a class
     *
     * @param clazz The class for which the document type is requested
     * @return Returns the document type, or null if not found
     */
    public static DocumentType findByType(Class clazz) {
        // This is a linear scan in declaration order using exact class equality. A subclass of a
        // stored DTO class gets null, and so does a null argument.
        DocumentType[] types;
        int length = (types = values()).length;
        for (int i = 0; i < length; ++i) {
            DocumentType type;
            if ((type = types[i]).type.equals(clazz)) {
                return type;
            }
        }

        return null;
    }
}
