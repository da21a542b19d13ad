/*
 * Holds the options for starting a barcode scan: trigger type, beep and scan mode. Instances are
 * immutable and only the nested Builder can create them, filling any option left unset or passed
 * as null from the class-level defaults.
 */
package io.mpos.accessories.components.barcode;

public class StartScanParameters {

    public static BarcodeScanTriggerType DEFAULT_TRIGGER_TYPE = BarcodeScanTriggerType.BUTTON_PRESSED;
    public static BarcodeScanMode DEFAULT_SCAN_MODE = BarcodeScanMode.CONTINUOUS;

    private final BarcodeScanTriggerType triggerType;

    private final boolean beep;
    private final BarcodeScanMode scanMode;

    /**
     * Private, so the Builder is the only way to obtain an instance.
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

        /**
         * Beep is on unless the caller turns it off.
         */
        private boolean beepOn = true;
        /**
         * These initializers read the static defaults when the Builder is constructed, so later
         * changes to those statics only affect Builders created afterwards.
         */
        private BarcodeScanTriggerType triggerType = DEFAULT_TRIGGER_TYPE;
        private BarcodeScanMode scanMode = DEFAULT_SCAN_MODE;

        public Builder beep(boolean beepOn) {
            this.beepOn = beepOn;
            return this;
        }

        public Builder triggerType(BarcodeScanTriggerType type) {
            // A null type falls back to the default trigger rather than being stored.
            this.triggerType = type == null ? DEFAULT_TRIGGER_TYPE : type;
            return this;
        }

        public Builder mode(BarcodeScanMode mode) {
            // A null mode falls back to the default scan mode.
            this.scanMode = mode == null ? DEFAULT_SCAN_MODE : mode;
            return this;
        }

        public StartScanParameters build() {
            return new StartScanParameters(triggerType, beepOn, scanMode);
        }
    }
}
