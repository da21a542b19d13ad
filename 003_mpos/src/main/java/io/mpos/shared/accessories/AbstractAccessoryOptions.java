/*
 * Serves as the base for accessory option sets, holding family, connection type, idle screen text,
 * filters and locale; subclasses must assign family and connection type directly, because only
 * getters exist for them here.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.shared.localization.LocalizationServer;

import java.util.Arrays;
import java.util.Locale;

public abstract class AbstractAccessoryOptions implements AccessoryOptions {
    protected AccessoryFamily mAccessoryFamily;
    protected AccessoryConnectionType mAccessoryConnectionType;
    protected String[] mIdleScreenText;
    protected AccessoryOptionsFilters mFilters;
    /**
     * Defaults to Locale.US assigned directly, whereas setLocale passes any later value through
     * the localization server's check.
     */
    protected Locale mLocale = Locale.US;

    @Override
    public AccessoryConnectionType getConnectionType() {
        return mAccessoryConnectionType;
    }

    @Override
    public String[] getIdleScreenText() {
        return mIdleScreenText;
    }

    @Override
    public void setIdleScreenText(String[] idleScreenText) {
        // The array is stored as given, not copied, so later changes made by the caller show up
        // here.
        this.mIdleScreenText = idleScreenText;
    }

    @Override
    public void setFilters(AccessoryOptionsFilters filters) {
        mFilters = filters;
    }

    @Override
    public AccessoryOptionsFilters getFilters() {
        return mFilters;
    }

    @Override
    public Locale getLocale() {
        return mLocale;
    }

    @Override
    public void setLocale(Locale mLocale) {
        this.mLocale = LocalizationServer.getInstance().checkAndAssignLocaleWithFallbackToLanguage(mLocale);
    }

    @Override
    public AccessoryFamily getFamily() {
        return mAccessoryFamily;
    }

    @Override
    public String toString() {
        // A null array prints as null; otherwise Arrays.toString lists its entries.
        String idleScreenText = null;
        if (mIdleScreenText != null) {
            idleScreenText = Arrays.toString(mIdleScreenText);
        }
        return "AbstractAccessoryOptions{" +
                ", mAccessoryFamily=" + mAccessoryFamily +
                ", mAccessoryConnectionType=" + mAccessoryConnectionType +
                ", mIdleScreenText=" + idleScreenText +
                ", mFilters=" + mFilters +
                ", mLocale=" + mLocale +
                '}';
    }
}
