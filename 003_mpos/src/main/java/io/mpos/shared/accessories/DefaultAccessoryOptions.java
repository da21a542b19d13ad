package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

/**
 * The options of an accessory of the given family, connected the given way.
 */
public class DefaultAccessoryOptions extends AbstractAccessoryOptions {

    public DefaultAccessoryOptions(AccessoryFamily accessoryFamily, AccessoryConnectionType connectionType, Locale locale) {
        mAccessoryFamily = accessoryFamily;
        mAccessoryConnectionType = connectionType;
        setLocale(locale);
    }
}
