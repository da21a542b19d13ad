/*
 * Gathers the profiler metrics of one run into one object: a reference time, the phone, a growing
 * list of tracepoints, and the accessory, transaction and provider they belong to. Callers either
 * set the list outright or append tracepoints one at a time with addTracepoint, which creates the
 * list on first use. Each nested class has an empty constructor, which Jackson needs for reading
 * JSON, and a full constructor for callers. NON_NULL keeps unset parts out of the JSON, so a
 * metrics object to which no tracepoint was added writes no tracepoints key.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Profiler metrics: the reference time, the phone, the recorded tracepoints and the accessory,
 * transaction and provider they belong to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendMetricsDTO {
    private String reference;
    private String phone;
    /**
     * Stays null until setTracepoints or the first addTracepoint call. Its order is the order of
     * those calls.
     */
    private List<TracePoint> tracepoints;
    private Accessory accessory;
    private Transaction transaction;
    private Provider provider;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<TracePoint> getTracepoints() {
        return tracepoints;
    }

    public void setTracepoints(List<TracePoint> tracepoints) {
        this.tracepoints = tracepoints;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    public void setAccessory(Accessory accessory) {
        this.accessory = accessory;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * Appends tracepoints in call order, first creating an ArrayList if the list is null. For
     * example, two calls on a fresh object give a list of size 2 with the first tracepoint at
     * index 0. After setTracepoints, later calls add to the very list that was passed in, so the
     * caller who passed it sees the change too.
     */
    public void addTracepoint(TracePoint tracepoint) {
        if (tracepoints == null) {
            tracepoints = new ArrayList<>();
        }
        tracepoints.add(tracepoint);
    }

    @Override
    public String toString() {
        // Prints the list through List.toString, so the tracepoints appear in insertion order
        // inside square brackets, or as null when no list exists.
        return "BackendMetricsDTO{" +
                "reference=" + reference +
                ", phone=" + phone +
                ", tracepoints=" + tracepoints +
                ", accessory=" + accessory +
                ", transaction=" + transaction +
                ", provider=" + provider +
                '}';
    }

    /**
     * One recorded step: category and action name the step, timepoint holds its time as a string,
     * and error and info are optional text. Fields left unset are omitted from the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TracePoint {
        private String category;
        private String action;
        private String timepoint;
        private String error;
        private String info;

        public TracePoint() {
        }

        /**
         * Takes all five values in field order. Passing null for error or info leaves them out of
         * the JSON, as in new TracePoint(category, action, time, null, null).
         */
        public TracePoint(String category, String action, String timepoint, String error, String info) {
            this.category = category;
            this.action = action;
            this.timepoint = timepoint;
            this.error = error;
            this.info = info;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getTimepoint() {
            return timepoint;
        }

        public void setTimepoint(String timepoint) {
            this.timepoint = timepoint;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        @Override
        public String toString() {
            return "TracePoint{" +
                    "category=" + category +
                    ", action=" + action +
                    ", timepoint=" + timepoint +
                    ", error=" + error +
                    ", info=" + info +
                    '}';
        }
    }

    /**
     * The accessory the metrics were recorded on, identified by its serial number, type and
     * identifier strings.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Accessory {
        private String serialNumber;
        private String type;
        private String identifier;

        public Accessory() {
        }

        /**
         * Arguments follow field order: serial number, then type, then identifier. All three are
         * strings, so swapping the first two still compiles.
         */
        public Accessory(String serialNumber, String type, String identifier) {
            this.serialNumber = serialNumber;
            this.type = type;
            this.identifier = identifier;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        @Override
        public String toString() {
            return "Accessory{" +
                    "serialNumber=" + serialNumber +
                    ", type=" + type +
                    ", identifier=" + identifier +
                    '}';
        }
    }

    /**
     * Links the metrics to one transaction through its identifier and its session identifier.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Transaction {
        private String identifier;
        private String sessionIdentifier;

        public Transaction() {
        }

        /**
         * The identifier comes before the session identifier. Both are plain strings, so the
         * compiler does not catch swapped arguments.
         */
        public Transaction(String identifier, String sessionIdentifier) {
            this.identifier = identifier;
            this.sessionIdentifier = sessionIdentifier;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getSessionIdentifier() {
            return sessionIdentifier;
        }

        public void setSessionIdentifier(String sessionIdentifier) {
            this.sessionIdentifier = sessionIdentifier;
        }

        @Override
        public String toString() {
            return "Transaction{" +
                    "identifier=" + identifier +
                    ", sessionIdentifier=" + sessionIdentifier +
                    '}';
        }
    }

    /**
     * Provider context: a mode string and the merchant identifier.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Provider {
        private String mode;
        private String merchantIdentifier;

        public Provider() {
        }

        /**
         * Mode comes first and merchant identifier second, matching the field order.
         */
        public Provider(String mode, String merchantIdentifier) {
            this.mode = mode;
            this.merchantIdentifier = merchantIdentifier;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getMerchantIdentifier() {
            return merchantIdentifier;
        }

        public void setMerchantIdentifier(String merchantIdentifier) {
            this.merchantIdentifier = merchantIdentifier;
        }

        @Override
        public String toString() {
            return "Provider{" +
                    "mode=" + mode +
                    ", merchantIdentifier=" + merchantIdentifier +
                    '}';
        }
    }
}
