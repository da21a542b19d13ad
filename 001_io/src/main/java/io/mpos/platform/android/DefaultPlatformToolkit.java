/*
 * Default PlatformToolkit that builds its collaborators once in the constructor and returns the
 * same instances from the getters. Resources are read from the classpath, events run synchronously
 * on the caller's thread, and logs go to SLF4J. Building it also registers the BouncyCastle
 * security provider with the JVM. Accessories differ: each createAccessory call builds a new
 * factory from the formatter's current locale and the given parameters, then returns a new
 * accessory.
 */
package io.mpos.platform.android;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.localization.LocaleFormatter;
import io.mpos.accessory.AccessoryFactory;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.platform.MposLogger;
import io.mpos.platform.PlatformToolkit;

import java.security.Security;
import java.util.Locale;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class DefaultPlatformToolkit implements PlatformToolkit {

    private AssetsLoader assetsLoader;
    private DeviceInformation deviceInformation;
    private EventDispatcher eventDispatcher;
    private LocaleFormatter localizationToolbox;
    private MposLogger logger;

    public DefaultPlatformToolkit() {

        // Security.addProvider appends the provider at the lowest priority. It returns -1 without
        // adding if a provider with the same name is already installed, so building a second
        // toolkit does not register it twice.
        Security.addProvider(new BouncyCastleProvider());

        this.assetsLoader = new ResourceAssetsLoader();
        this.deviceInformation = new DeviceInformationImpl();
        this.eventDispatcher = new SynchronousEventDispatcher();
        this.localizationToolbox = new LocaleFormatter();
        this.logger = new Slf4jMposLogger();
    }

    @Override
    public final DeviceInformation getDeviceInformation() {
        return this.deviceInformation;
    }

    @Override
    public final AssetsLoader getAssetsLoader() {
        return this.assetsLoader;
    }

    @Override
    public final Accessory createAccessory(final AccessoryParameters parameters) {

        final Locale useLocale = this.localizationToolbox.getLocale();
        final AccessoryFactory accessoryFactory = new AccessoryFactory(useLocale, parameters);

        return accessoryFactory.createAccessory(accessoryFactory.createCommunicationModule());
    }

    @Override
    public final EventDispatcher getEventDispatcher() {
        return this.eventDispatcher;
    }

    @Override
    public final LocaleFormatter getLocalizationToolbox() {
        return this.localizationToolbox;
    }

    @Override
    public final MposLogger getLogger() {
        return this.logger;
    }

    @Override
    public final boolean isDebugBuild() {
        // Always reports a non-debug build.
        return false;
    }
}
