/*
 * Holds two local flags, one for the NFC upgrade screen and one for the accessory update check.
 * Both are true unless a constructor sets them, and equality compares both.
 */
package io.mpos.shared.provider;

public class ProviderLocalConfiguration {

    public boolean mShowNFCUpgradeScreen = true;
    public boolean mAccessoryUpdatedCheckEnabled = true;

    public boolean isShowNFCUpgradeScreen() {
        return mShowNFCUpgradeScreen;
    }


    public boolean isAccessoryUpdatedCheckEnabled() {
        return mAccessoryUpdatedCheckEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProviderLocalConfiguration that = (ProviderLocalConfiguration) o;

        if (mAccessoryUpdatedCheckEnabled != that.mAccessoryUpdatedCheckEnabled) return false;
        if (mShowNFCUpgradeScreen != that.mShowNFCUpgradeScreen) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the first flag's bit plus the second's: both true gives 32, true
        // and false gives 31, and false and true gives 1.
        int result = (mShowNFCUpgradeScreen ? 1 : 0);
        result = 31 * result + (mAccessoryUpdatedCheckEnabled ? 1 : 0);
        return result;
    }

    public ProviderLocalConfiguration(boolean showNFCUpgradeScreen, boolean accessoryUpdatedCheckEnabled) {
        this.mShowNFCUpgradeScreen = showNFCUpgradeScreen;
        this.mAccessoryUpdatedCheckEnabled = accessoryUpdatedCheckEnabled;
    }

    /**
     * Leaves both flags at their true defaults.
     */
    public ProviderLocalConfiguration() {
    }

    /**
     * Copies the two flags; a null argument throws NullPointerException.
     */
    public ProviderLocalConfiguration(ProviderLocalConfiguration config) {
        this.mShowNFCUpgradeScreen = config.mShowNFCUpgradeScreen;
        this.mAccessoryUpdatedCheckEnabled = config.mAccessoryUpdatedCheckEnabled;
    }
}
