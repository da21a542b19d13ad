package io.mpos.platform;

import io.mpos.localization.LocaleFormatter;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * A platform toolkit. It is the main interface that needs to be implemented to integrate the SDK on a platform.
 */
public interface PlatformToolkit {

    /**
     * Returns the device information.
     * @return the device information
     */
    DeviceInformation getDeviceInformation();

    /**
     * Returns the assets loader.
     * @return the assets loader
     */
    AssetsLoader getAssetsLoader();

    /**
     * Returns a new instance of {@link Accessory} based on {@code accessoryParameters}.
     * @param accessoryParameters The set of parameters needed to create the {@link Accessory} object
     * @return the new instance of {@link Accessory}
     */
    Accessory createAccessory(AccessoryParameters accessoryParameters);

    /**
     * Returns the event dispatcher.
     * @return the event dispatcher
     */
    EventDispatcher getEventDispatcher();
    
    /**
     * Returns the localization toolbox.
     * @return the localization toolbox
     */
    LocaleFormatter getLocalizationToolbox();

    /**
     * Returns an mPOS logger.
     * @return an mPOS logger
     */
    MposLogger getLogger();

    /**
     * Whether or not the implementation is currently running in a debug version.
     * @return whether or not the implementation is currently running in a debug version
     */
    boolean isDebugBuild();
}
