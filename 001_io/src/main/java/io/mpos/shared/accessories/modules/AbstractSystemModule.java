/*
 * Abstract module that declares system operations on a payment accessory: reading information and
 * configuration, writing configuration, software and firmware, and initializing and restarting.
 * Every method returns void and reports through a listener passed in.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

/**
 * The system functions of an accessory: its details, configuration, software and firmware,
 * initialization and restart.
 */
public abstract class AbstractSystemModule extends AbstractModule {

    public AbstractSystemModule(PaymentAccessory accessory) {
        super(accessory);
    }

    public abstract void getInformation(SystemGetInformationListener listener);

    public abstract void getConfiguration(SystemGetConfigurationListener listener);

    /**
     * Configuration is written from a list of WhitelistAccessoryRequirement entries, the same
     * element type that the software and firmware methods take.
     */
    public abstract void setConfiguration(List<WhitelistAccessoryRequirement> configuration, SystemSetConfigurationListener listener);

    public abstract void setSoftware(List<WhitelistAccessoryRequirement> software, SystemSetSoftwareListener listener);

    /**
     * Firmware reuses SystemSetSoftwareListener, so a listener cannot tell from its type alone
     * whether software or firmware was set.
     */
    public abstract void setFirmware(List<WhitelistAccessoryRequirement> firmware, SystemSetSoftwareListener listener);

    public abstract void initialize(SystemInitializeListener listener);

    public abstract void restart(SystemRestartListener listener);
}
