/*
 * Bean tree for processing options bound by Jackson. It holds a version, a defaults map from
 * string key to per-scheme settings, a two-level schemes map of the same settings, behavior and
 * feature string lists, and AID constraints split into preferred and standard entry lists. The
 * nested classes are static, so Jackson can create them without an outer instance. Only noCvmLimit
 * has a custom serializer, and no class here validates or merges values.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.sydatra.services.response.AmountJsonSerializer;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class BackendProcessingOptionsDTO {

    /**
     * Fallback settings of a scheme: a status string and a retry count.
     */
    public static class BackendProcessingOptionsSchemeFallbackDTO {

        private String status;

        /**
         * Primitive int, so it reads 0 when the JSON omits it or the setter is never called.
         */
        private int requiredRetries;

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

    /**
     * Per-scheme settings; the same type is used as values in both the defaults and schemes maps.
     */
    public static class BackendProcessingOptionsSchemeDTO {

        private String status;

        private BackendProcessingOptionsSchemeFallbackDTO fallback;

        private String cvm;

        /**
         * Boxed Boolean, so it can be null (unset), true or false, unlike the primitive fields
         * here.
         */
        private Boolean isCoBrandingSupported;

        @JsonSerialize(
                using = AmountJsonSerializer.class
        )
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

        /**
         * Jackson derives the property name isCoBrandingSupported from this getter and the
         * matching setter, the same as the field name.
         */
        public Boolean getIsCoBrandingSupported() {
            return isCoBrandingSupported;
        }

        /**
         * Takes a primitive, so the setter can set true or false but cannot set the field back to
         * null.
         */
        public void setIsCoBrandingSupported(boolean supported) {
            this.isCoBrandingSupported = supported;
        }
    }

    /**
     * One AID entry with a priority; priority is 0 when not provided.
     */
    public static class BackendProcessingOptionsAidConstraintsEntryDto {

        private String aid;
        private int priority;

        public String getAid() {
            return aid;
        }

        public void setAid(String aid) {
            this.aid = aid;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Both lists stay null when absent, so callers must handle null as well as empty lists.
     */
    public static class BackendProcessingOptionsAidConstraintsDto {

        private List<BackendProcessingOptionsAidConstraintsEntryDto> preferred;
        private List<BackendProcessingOptionsAidConstraintsEntryDto> standard;

        public List<BackendProcessingOptionsAidConstraintsEntryDto> getPreferred() {
            return preferred;
        }

        public void setPreferred(List<BackendProcessingOptionsAidConstraintsEntryDto> preferred) {
            this.preferred = preferred;
        }

        public List<BackendProcessingOptionsAidConstraintsEntryDto> getStandard() {
            return standard;
        }

        public void setStandard(List<BackendProcessingOptionsAidConstraintsEntryDto> standard) {
            this.standard = standard;
        }
    }

    private String version;

    /**
     * Keyed by string to one settings object per key.
     */
    private Map<String, BackendProcessingOptionsSchemeDTO> defaults;

    /**
     * A lookup needs two keys, outer then inner; either level can be missing, and the maps are
     * used as set, with no copy.
     */
    private Map<String, Map<String, BackendProcessingOptionsSchemeDTO>> schemes;

    private List<String> behavior;

    private List<String> features;

    /**
     * Null unless set or present in the JSON.
     */
    private BackendProcessingOptionsAidConstraintsDto aidConstraints;


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, BackendProcessingOptionsSchemeDTO> getDefaults() {
        return defaults;
    }

    public void setDefaults(Map<String, BackendProcessingOptionsSchemeDTO> defaults) {
        this.defaults = defaults;
    }

    public Map<String, Map<String, BackendProcessingOptionsSchemeDTO>> getSchemes() {
        return schemes;
    }

    public void setSchemes(Map<String, Map<String, BackendProcessingOptionsSchemeDTO>> schemes) {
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

    public BackendProcessingOptionsAidConstraintsDto getAidConstraints() {
        return aidConstraints;
    }

    public void setAidConstraints(final BackendProcessingOptionsAidConstraintsDto aidConstraints) {
        this.aidConstraints = aidConstraints;
    }
}
