/*
 * Groups one lazily created serializer per ProcessingOptions enum behind static getters. Status,
 * CVM and Behavior add only a fallback, so they use the base class's default table and otherwise
 * encode constants by name. Feature adds its own table of prefixed strings. For every one of them,
 * a null or unknown string decodes to that enum's UNKNOWN constant.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.shared.provider.ProcessingOptions;
import io.mpos.utils.BiMap;

public final class ProcessingOptionsSerializers {

    /**
     * Each getter touches its serializer's LazyHolder, which the JVM initialises once on first
     * access, so the instance is created on demand and shared from then on.
     */
    public static StatusSerializer getStatusSerializer() {
        return StatusSerializer.LazyHolder.INSTANCE;
    }

    public static CVMSerializer getCVMSerializer() {
        return CVMSerializer.LazyHolder.INSTANCE;
    }

    public static BehaviorSerializer getBehaviorSerializer() {
        return BehaviorSerializer.LazyHolder.INSTANCE;
    }

    public static FeatureSerializer getFeatureSerializer() {
        return FeatureSerializer.LazyHolder.INSTANCE;
    }

    /**
     * For example, deserialize on a string that names no Status constant returns Status.UNKNOWN
     * instead of throwing.
     */
    public final static class StatusSerializer extends EnumStringSerializer<ProcessingOptions.Status> {

        private StatusSerializer() {
            super(ProcessingOptions.Status.class);
        }

        @Override
        protected ProcessingOptions.Status getFallbackValue() {
            return ProcessingOptions.Status.UNKNOWN;
        }

        private static class LazyHolder {
            static final StatusSerializer INSTANCE = new StatusSerializer();
        }
    }

    public final static class CVMSerializer extends EnumStringSerializer<ProcessingOptions.CVM> {

        private CVMSerializer() {
            super(ProcessingOptions.CVM.class);
        }

        @Override
        protected ProcessingOptions.CVM getFallbackValue() {
            return ProcessingOptions.CVM.UNKNOWN;
        }

        private static class LazyHolder {
            static final CVMSerializer INSTANCE = new CVMSerializer();
        }
    }

    public final static class BehaviorSerializer extends EnumStringSerializer<ProcessingOptions.Behavior> {

        private BehaviorSerializer() {
            super(ProcessingOptions.Behavior.class);
        }

        @Override
        protected ProcessingOptions.Behavior getFallbackValue() {
            return ProcessingOptions.Behavior.UNKNOWN;
        }

        private static class LazyHolder {
            static final BehaviorSerializer INSTANCE = new BehaviorSerializer();
        }
    }

    public final static class FeatureSerializer extends EnumStringSerializer<ProcessingOptions.Feature> {

        /**
         * The constructor writes this static table, and only the one instance built in LazyHolder
         * fills it.
         */
        private static BiMap<ProcessingOptions.Feature, String> distinctMappings;

        private FeatureSerializer() {
            super(ProcessingOptions.Feature.class);
            populateMap();
        }

        @Override
        protected BiMap<ProcessingOptions.Feature, String> getDistinctMappings() {
            return distinctMappings;
        }

        @Override
        protected ProcessingOptions.Feature getFallbackValue() {
            return ProcessingOptions.Feature.UNKNOWN;
        }

        private static void populateMap() {
            distinctMappings = new BiMap<>();
            // Feature strings carry a FEATURE_ prefix, so deserialize("FEATURE_ON_DEVICE_TIPPING")
            // returns TIPPING and serialize(TIPPING) returns that string.
            distinctMappings.put(ProcessingOptions.Feature.TIPPING, "FEATURE_ON_DEVICE_TIPPING");
            distinctMappings.put(ProcessingOptions.Feature.READ_LOYALTY_CARD, "FEATURE_ON_DEVICE_READ_LOYALTY_CARD");
            // OFFLINE_TRANSACTION_PROCESSING is sent as a shorter string than its name;
            // deserialize still accepts the plain constant name through Enum.valueOf.
            distinctMappings.put(ProcessingOptions.Feature.OFFLINE_TRANSACTION_PROCESSING, "FEATURE_OFFLINE_PROCESSING");
        }

        private static class LazyHolder {
            static final FeatureSerializer INSTANCE = new FeatureSerializer();
        }
    }

}
