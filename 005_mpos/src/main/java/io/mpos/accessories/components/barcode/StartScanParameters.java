/*
 * Immutable barcode scan settings (trigger type, beep flag and scan mode) that only the nested
 * Builder creates. A Builder starts with beep on and takes the trigger type and mode from the
 * public static defaults. Passing null to a setter puts back a fixed constant.
 */
package io.mpos.accessories.components.barcode;

public class StartScanParameters {

    public static BarcodeScanTriggerType DEFAULT_TRIGGER_TYPE = BarcodeScanTriggerType.BUTTON_PRESSED;

    public static BarcodeScanMode DEFAULT_SCAN_MODE = BarcodeScanMode.CONTINUOUS;

    private final BarcodeScanTriggerType triggerType;
    private final boolean beep;
    private final BarcodeScanMode scanMode;

    /**
     * Private, so Builder.build is the only way to get an instance.
     */
    private StartScanParameters(BarcodeScanTriggerType triggerType, boolean beep, BarcodeScanMode scanMode) {
        this.triggerType = triggerType;
        this.beep = beep;
        this.scanMode = scanMode;
    }

    public BarcodeScanTriggerType getTriggerType() {
        return triggerType;
    }

    public boolean isBeep() {
        return beep;
    }

    public BarcodeScanMode getScanMode() {
        return scanMode;
    }

    public static class Builder {

        private boolean beepOn = true;
        /**
         * The static defaults are read each time a Builder is created, so changing them affects
         * only builders made afterwards.
         */
        private BarcodeScanTriggerType triggerType = DEFAULT_TRIGGER_TYPE;
        private BarcodeScanMode scanMode = DEFAULT_SCAN_MODE;

        public Builder beep(boolean beep) {
            this.beepOn = beep;
            return this;
        }

        public Builder triggerType(BarcodeScanTriggerType triggerType) {
            // A null trigger type falls back to BUTTON_PRESSED itself, not to the current
            // DEFAULT_TRIGGER_TYPE value.
            if (triggerType == null) {
                this.triggerType = BarcodeScanTriggerType.BUTTON_PRESSED;
            } else {
                this.triggerType = triggerType;
            }
            return this;
        }

        public Builder mode(BarcodeScanMode scanMode) {
            if (scanMode == null) {
                this.scanMode = BarcodeScanMode.CONTINUOUS;
            } else {
                this.scanMode = scanMode;
            }
            return this;
        }

        /**
         * Passes the builder's current values, so later changes to this builder do not affect
         * objects already built, and it can build again.
         */
        public StartScanParameters build() {
            return new StartScanParameters(triggerType, beepOn, scanMode);
        }

    }

}
