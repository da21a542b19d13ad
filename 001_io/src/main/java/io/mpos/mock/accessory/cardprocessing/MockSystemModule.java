/*
 * Simulates system-level operations of a mock accessory. getInformation, getConfiguration and
 * initialize answer at once on the caller's thread. getInformation reports the MOCK type with the
 * accessory's own details, and getConfiguration reports one fixed item. setConfiguration,
 * setSoftware and setFirmware each first remove their component (CONFIGURATION, SOFTWARE or
 * FIRMWARE) from the shared mock configuration's update-requirement set. They then sleep the short
 * delay on a background thread and report success with the requirement list they were given.
 * restart waits the same delay and reports success. An interrupted sleep is only printed; the
 * success callback still follows.
 */
package io.mpos.mock.accessory.cardprocessing;

import bolts.Task;

import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class MockSystemModule extends AbstractSystemModule {
    public MockSystemModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getInformation(SystemGetInformationListener listener) {
        // The type is always reported as MOCK, whatever the accessory's details contain.
        listener.success(mAccessory, mAccessory.getAccessoryDetails(), AccessoryType.MOCK);
    }

    @Override
    public void getConfiguration(SystemGetConfigurationListener listener) {
        // The set holds a single item, so the listener always receives exactly one configuration
        // item.
        Set<ConfigurationItem> configurationItems = new HashSet<ConfigurationItem>();
        configurationItems.add(new ConfigurationItem("mock", "v1.mock", "#mock", ""));
        listener.success(mAccessory, configurationItems);
    }

    @Override
    public void setConfiguration(List<WhitelistAccessoryRequirement> whitelistAccessoryRequirement, SystemSetConfigurationListener listener) {
        MockConfiguration configuration = DefaultMockConfiguration.getInstance();
        // The removal happens before the delay, so the component is already gone from the set
        // while the callback is still pending.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.CONFIGURATION);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The requirement list is passed back unchanged.
                listener.success(mAccessory, whitelistAccessoryRequirement, false);
                return null;
            }
        });

    }

    @Override
    public void setSoftware(List<WhitelistAccessoryRequirement> whitelistAccessoryRequirement, SystemSetSoftwareListener listener) {
        MockConfiguration configuration = DefaultMockConfiguration.getInstance();
        // Same pattern as setConfiguration, applied to the SOFTWARE component.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.SOFTWARE);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory, whitelistAccessoryRequirement, false);
                return null;
            }
        });
    }

    @Override
    public void setFirmware(List<WhitelistAccessoryRequirement> whitelistAccessoryRequirement, SystemSetSoftwareListener listener) {
        MockConfiguration configuration = DefaultMockConfiguration.getInstance();
        // Firmware reports through the same listener type as software, after removing FIRMWARE.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.FIRMWARE);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.success(mAccessory, whitelistAccessoryRequirement, false);
                return null;
            }
        });
    }

    @Override
    public void initialize(SystemInitializeListener listener) {
        // Answers synchronously; no initialization work is simulated.
        listener.success(mAccessory);
    }

    @Override
    public void restart(final SystemRestartListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // There is no local configuration variable here, so the singleton is read when
                    // the task runs.
                    Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory);
                return null;
            }
        });
    }
}
