/*
 * Models processing options as a version string, a map of scheme settings under defaults, a
 * two-level map of scheme settings under schemes, and string lists for behavior and features. Each
 * setting is a BackendProcessingOptionsSchemeDTO with status, cvm, a fallback object and a no-CVM
 * limit amount. No equals or hashCode is overridden, so instances compare by identity.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.sydatra.services.response.AmountJsonSerializer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendProcessingOptionsDTO {

    private String version;
    /**
     * Typed as Map, but its setter accepts only a HashMap, so callers must pass a HashMap even
     * though the getter hands back a Map.
     */
    private Map<String, BackendProcessingOptionsSchemeDTO> defaults;
    /**
     * An outer key selects an inner HashMap and an inner key selects the scheme settings, so a
     * lookup must check both levels for null.
     */
    private Map<String, HashMap<String, BackendProcessingOptionsSchemeDTO>> schemes;
    private List<String> behavior;
    private List<String> features;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, BackendProcessingOptionsSchemeDTO> getDefaults() {
        return defaults;
    }

    public void setDefaults(HashMap<String, BackendProcessingOptionsSchemeDTO> defaults) {
        this.defaults = defaults;
    }

    public Map<String, HashMap<String, BackendProcessingOptionsSchemeDTO>> getSchemes() {
        return schemes;
    }

    public void setSchemes(HashMap<String, HashMap<String, BackendProcessingOptionsSchemeDTO>> schemes) {
        this.schemes = schemes;
    }

    public List<String> getBehavior() {
        return behavior;
    }

    public void setBehavior(List<String> behavior) {
        this.behavior = behavior;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    /**
     * Nested static, so it can be created without an enclosing options instance.
     */
    static public class BackendProcessingOptionsSchemeDTO {
        String status;
        BackendProcessingOptionsSchemeFallbackDTO fallback;
        String cvm;
        /**
         * The custom serializer governs only how noCvmLimit is written out by Jackson; reading it
         * uses Jackson's standard BigDecimal handling.
         */
        @JsonSerialize(using = AmountJsonSerializer.class)
        private BigDecimal noCvmLimit;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public BackendProcessingOptionsSchemeFallbackDTO getFallback() {
            return fallback;
        }

        public void setFallback(BackendProcessingOptionsSchemeFallbackDTO fallback) {
            this.fallback = fallback;
        }

        public String getCvm() {
            return cvm;
        }

        public void setCvm(String cvm) {
            this.cvm = cvm;
        }

        public BigDecimal getNoCvmLimit() {
            return noCvmLimit;
        }

        public void setNoCvmLimit(BigDecimal noCvmLimit) {
            this.noCvmLimit = noCvmLimit;
        }
    }

    static public class BackendProcessingOptionsSchemeFallbackDTO {
        /**
         * requiredRetries is a primitive int, so it reads 0 until set and is never null.
         */
        String status;
        int requiredRetries; // how many retries are required before fallback is triggered

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getRequiredRetries() {
            return requiredRetries;
        }

        public void setRequiredRetries(int requiredRetries) {
            this.requiredRetries = requiredRetries;
        }
    }
}
