package io.mpos.accessories.displayupdate;

/**
 * Gives the typed view of the support object of a display update.
 */
public class DefaultDisplayUpdateSupportFactory {

    /**
     * The support object of a {@link DisplayUpdateType#PIN} update carries the PIN information;
     * any other support object throws ClassCastException.
     */
    public PINDisplayUpdateSupport createPINDisplayUpdateSupport(DisplayUpdateSupport support) {
        return (PINDisplayUpdateSupport) support;
    }
}
