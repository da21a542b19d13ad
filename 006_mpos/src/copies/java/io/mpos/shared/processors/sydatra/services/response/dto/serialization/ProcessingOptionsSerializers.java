/*
 * Provides four shared serializers that convert between ProcessingOptions enums and strings, all
 * built on EnumStringSerializer. A static getter hands out each one through a lazy holder. All
 * four return the enum's UNKNOWN constant from the base class's fallback hook. Only
 * FeatureSerializer also overrides the distinct-mapping hook, with its own table of
 * feature-to-string pairs.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.core.mapping.MappingTable;
import io.mpos.shared.provider.ProcessingOptions;

public final class ProcessingOptionsSerializers {
    /**
     * Each getter returns its holder's INSTANCE. The JVM initializes a holder class only when it
     * is first used, so the serializer is built on the first call and shared after that, even if
     * threads race on that first call.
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
     * This is the only serializer here that overrides getDistinctMappings. The other three inherit
     * whatever the base class supplies for that hook.
     */
    public final static class FeatureSerializer extends EnumStringSerializer<ProcessingOptions.Feature> {
        /**
         * The field is static but filled from the constructor. It stays null until the first
         * getFeatureSerializer call creates the single instance.
         */
        private static MappingTable<ProcessingOptions.Feature, String> distinctMappings;

        private FeatureSerializer() {
            super(ProcessingOptions.Feature.class);
            populateMap();
        }

        @Override
        protected MappingTable<ProcessingOptions.Feature, String> getDistinctMappings() {
            return distinctMappings;
        }

        @Override
        protected ProcessingOptions.Feature getFallbackValue() {
            return ProcessingOptions.Feature.UNKNOWN;
        }

        /**
         * Replaces the table with a new one holding four pairs, each pairing a feature with its
         * string. Features not listed, such as UNKNOWN, get no entry here.
         */
        private static void populateMap() {
            distinctMappings = new MappingTable<ProcessingOptions.Feature, String>();
            distinctMappings.put(ProcessingOptions.Feature.TIPPING, "FEATURE_ON_DEVICE_TIPPING");
            distinctMappings.put(ProcessingOptions.Feature.READ_LOYALTY_CARD, "FEATURE_ON_DEVICE_READ_LOYALTY_CARD");
            distinctMappings.put(ProcessingOptions.Feature.OFFLINE_TRANSACTION_PROCESSING, "FEATURE_OFFLINE_PROCESSING");
            distinctMappings.put(ProcessingOptions.Feature.PIN_ENTRY_BYPASS, "FEATURE_PIN_ENTRY_BYPASS");
        }

        private static class LazyHolder {
            static final FeatureSerializer INSTANCE = new FeatureSerializer();
        }
    }

    /**
     * Overrides only the fallback hook and leaves the mapping hook to the base class.
     * CVMSerializer and StatusSerializer have the same shape for their own enums.
     */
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
}
