/*
 * Supplies the Android implementations of the SDK's platform services; all are created once in the
 * constructor and handed out by getters. Accessory creation runs the parameters through
 * AccessoryOptionsResolver with this toolkit's options factory. It then builds a communication
 * module from the stored context and wraps it in an accessory.
 */
package io.mpos.app.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.mpos.accessories.factory.AccessoryFactory;
import io.mpos.accessories.factory.DefaultAccessoryOptionsFactory;
import io.mpos.app.accessory.AccessoryOptionsResolver;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.AccessoryOptionsFactory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.localization.LocaleFormatter;
import io.mpos.android.platform.AndroidEventDispatcher;
import io.mpos.android.platform.AndroidLocalizationToolbox;
import io.mpos.platform.MposLogger;
import io.mpos.platform.PlatformToolkit;
import io.mpos.shared.android.impl.AndroidAssetsLoader;
import io.mpos.shared.communicationmodules.CommunicationModule;

public class AndroidPlatformToolkit implements PlatformToolkit {

    private Context context;
    private DeviceInformation deviceInformation;
    private AssetsLoader assetsLoader;
    private EventDispatcher eventDispatcher;
    private LocaleFormatter localizationToolbox;
    private MposLogger logger;
    private AccessoryOptionsFactory accessoryOptionsFactory;

    public AndroidPlatformToolkit(Context context) {
        this.context = context;
        this.assetsLoader = new AndroidAssetsLoader(context);
        this.deviceInformation = new DefaultDeviceInformation(context);
        // Must come after deviceInformation is assigned, because the factory takes the device
        // locale read there; reordering would call getLocale() on a null field.
        this.accessoryOptionsFactory = new DefaultAccessoryOptionsFactory(deviceInformation.getLocale());
        // The event dispatcher gets a handler for the main thread's looper, whichever thread
        // builds the toolkit.
        Handler androidMainThreadHandler = new Handler(Looper.getMainLooper());
        this.eventDispatcher = new AndroidEventDispatcher(androidMainThreadHandler);
        this.localizationToolbox = new AndroidLocalizationToolbox(context);
        this.logger = new AndroidMposLogger();
    }

    @Override
    public boolean isDebugBuild() {
        // Always false in this implementation.
        return false;
    }

    @Override
    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    @Override
    public AssetsLoader getAssetsLoader() {
        return assetsLoader;
    }

    public AccessoryOptionsFactory getAccessoryOptionsFactory() {
        return this.accessoryOptionsFactory;
    }

    /**
     * Family-only path through the deprecated resolver method; Bluetooth options made here carry
     * no name or address prefix.
     */
    public AccessoryOptions createAccessoryOptions(AccessoryFamily accessoryFamily) {
        return AccessoryOptionsResolver.resolveOptionsForFamily(accessoryOptionsFactory, accessoryFamily);
    }

    public AccessoryOptions createAccessoryOptions(AccessoryParameters accessoryParameters) {
        return AccessoryOptionsResolver.resolveOptions(accessoryOptionsFactory, accessoryParameters);
    }

    /**
     * Uses a new AccessoryFactory on each call. The communication module is created from the
     * context first, because createAccessory takes it as its argument.
     */
    public Accessory createAccessory(AccessoryOptions accessoryOptions) {
        AccessoryFactory factory = new AccessoryFactory(accessoryOptions);
        CommunicationModule communicationModule = factory.createCommunicationModule(context);
        return factory.createAccessory(communicationModule);
    }

    @Override
    public Accessory createAccessory(AccessoryParameters accessoryParameters) {
        // Passes on the resolver's result unchanged, including null for a family and connection
        // pair the resolver does not handle.
        return createAccessory(createAccessoryOptions(accessoryParameters));
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    @Override
    public LocaleFormatter getLocalizationToolbox() {
        return localizationToolbox;
    }

    @Override
    public MposLogger getLogger() {
        return logger;
    }
}
