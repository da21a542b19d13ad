/*
 * Gathers the platform-specific services the SDK asks for: device information, asset loading,
 * accessory creation, event dispatch, localization, logging, image handling and a debug-build
 * flag.
 */
package io.mpos.platform;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * Platform specific details
 *
 */
public interface PlatformToolkit {

    DeviceInformation getDeviceInformation();

    AssetsLoader getAssetsLoader();

    Accessory createAccessory(AccessoryParameters accessoryParameters);

    EventDispatcher getEventDispatcher();

    SettableLocalizationToolbox getLocalizationToolbox();

    MposLogger getLogger();

    boolean isDebugBuild();

    AbstractImageHelper getImageHelper();
}
