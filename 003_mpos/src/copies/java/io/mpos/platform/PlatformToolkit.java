package io.mpos.platform;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.AccessoryOptionsFactory;
import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * The main entry point to the mpos SDK platform utilities (toolkit).
 */
public interface PlatformToolkit {

    /**
     * Provides information on the device the SDK runs on.
     *
     * @return the device information object.
     */
    public DeviceInformation getDeviceInformation();

    /**
     * Provides access to the assets loader (abstraction layer to encapsulate native asset loading mechanisms).
     *
     * @return the assets loader object.
     */
    public AssetsLoader getAssetsLoader();

    /**
     * Provides access to a factory to create accessory options from parameters.
     *
     * @return the AccessoryOptionsFactory.
     */
    public AccessoryOptionsFactory getAccessoryOptionsFactory();

    /**
     * Creates AccessoryOptions from given parameters.
     *
     * @param parameters
     *            the accessory parameters.
     * @return the accessory options.
     */
    public AccessoryOptions createAccessoryOptions(AccessoryParameters parameters);

    /**
     * Create AccessoryOptions for the device on which the app is running.
     *
     * @param accessoryFamily
     *            the accessory family of options to create.
     * @return an accessoryOptions object.
     */
    @Deprecated()
    public AccessoryOptions createAccessoryOptions(AccessoryFamily accessoryFamily);

    /**
     * Creates a new instance of an accessory object.
     *
     * @param options
     *            the options abstraction object.
     * @return an accessory object.
     */
    public Accessory createAccessory(AccessoryOptions options);

    /**
     * Provides an instance of a local event dispatcher.
     *
     * @return the event dispatcher instance.
     */
    public EventDispatcher getEventDispatcher();

    /**
     * Provides access to the localization toolbox (abstraction to mask native localization mechanisms).
     *
     * @return the instance of the localization toolbox.
     */
    public LocalizationToolbox getLocalizationToolbox();

    /**
     * The logger.
     *
     * @return the logger
     */
    public MposLogger getLogger();

    /**
     * Is debug build.
     *
     * @return true, if is debug build
     */
    public boolean isDebugBuild();

}
