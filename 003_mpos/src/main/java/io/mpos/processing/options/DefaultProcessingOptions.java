/*
 * Holds one set of card processing settings, namely NFC and offline availability, a floor limit
 * and a cardholder verification method, plus the enums describing them. ProcessingOptionsContainer
 * stores instances per source and per scheme and source, and reads nfcAvailability and cvmMethod
 * from them.
 */
package io.mpos.processing.options;

public final class DefaultProcessingOptions {

    public enum AccessoryBehavior {
        NFC_ENABLE_REQUIRES_INTERACTION,
        NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD;
    }

    public enum CvmMethod {
        NONE,
        SIGNATURE,
        PIN,
        /**
         * DEFAULT means no override; ProcessingOptionsContainer.usesDefaultCvm returns true only
         * for this value.
         */
        DEFAULT
    }

    public enum Availability {
        ALLOWED,
        BLOCKED;
    }

    /**
     * Defaults allow NFC and offline use, set a floor limit of 0 and keep the verification method
     * at DEFAULT, so a fresh instance imposes no restriction.
     */
    protected Availability nfcAvailability = Availability.ALLOWED;
    protected Availability offlineAvailability = Availability.ALLOWED;
    protected int floorLimit = 0;
    protected CvmMethod cvmMethod = CvmMethod.DEFAULT;

    public Availability getNfcAvailability() {
        return nfcAvailability;
    }

    public void setNfcAvailability(Availability nfcAvailability) {
        this.nfcAvailability = nfcAvailability;
    }

    public void setOfflineAvailability(Availability offlineAvailability) {
        this.offlineAvailability = offlineAvailability;
    }

    public void setFloorLimit(int floorLimit) {
        this.floorLimit = floorLimit;
    }

    public CvmMethod getCvmMethod() {
        return cvmMethod;
    }

    public void setCvmMethod(CvmMethod cvmMethod) {
        this.cvmMethod = cvmMethod;
    }

}
