/*
 * Builds the final update report after the UPDATING_DEVICE prompt and sends it to the server. It
 * fills the versions and items of the PIN (software), SRED (firmware) and generic configuration
 * records from the accessory's whitelist entry. It also collects the encryption types that are
 * READY and passes the context to paymentOperations with NotifyServerListener. An accessory
 * without a whitelist entry fails the update.
 */
package io.mpos.accessory.update;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;

final class UpdateDeviceListener implements GenericOperationSuccessFailureListener {

    private AccessoryUpdateWorkflow workflow;

    UpdateDeviceListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationSuccess(final Object o, final Object o2) {
        final AccessoryUpdateWorkflow wf = workflow;

        Log.d("AccessoryUpdateWorkflow", "Notify the server that we updated");
        final WhitelistAccessory whitelistAccessory = wf.accessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            // Checked first because every version written below comes from this entry.
            wf.overallFailure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
            return;
        }
        // Falls back to the device's OS version, which the device reports after its update.
        if (wf.componentStates.getSredConfig().getItems() == null) {
            // A single item named firmware with the device's OS version; it stays only when the
            // whitelist lists no required firmware, since setComponentItems below replaces it.
            wf.componentStates.getSredConfig().setItems(new ConfigurationItem[]{new ConfigurationItem("firmware", wf.accessory.getAccessoryDetails().getOsVersion(), null, null)});
        }
        // Same fallback for software, using the device's software version.
        if (wf.componentStates.getPinConfig().getItems() == null) {
            wf.componentStates.getPinConfig().setItems(new ConfigurationItem[]{new ConfigurationItem("software", wf.accessory.getAccessoryDetails().getSoftwareVersion(), null, null)});
        }
        wf.componentStates.getPinConfig().setVersion(whitelistAccessory.getSoftwareVersion());
        if (whitelistAccessory.getRequiredSoftware() != null) {
            // Whitelist-required software replaces the items; two required entries give two items,
            // even if the fallback was just set.
            AccessoryUpdateWorkflow.setComponentItems(wf.componentStates.getPinConfig(), whitelistAccessory.getRequiredSoftware());
        }
        wf.componentStates.getSredConfig().setVersion(whitelistAccessory.getFirmwareVersion());
        if (whitelistAccessory.getRequiredFirmware() != null) {
            AccessoryUpdateWorkflow.setComponentItems(wf.componentStates.getSredConfig(), whitelistAccessory.getRequiredFirmware());
        }
        wf.componentStates.getGenericConfig().setVersion(whitelistAccessory.getConfigurationVersion());

        final EncryptionRequirements encR = wf.componentStates.getRequirements();
        final EncryptionDetails encryptionDetails = wf.accessory.getEncryptionDetails();
        final EnumSet<EncryptionRequirements.EncryptionType> types = EnumSet.noneOf(EncryptionRequirements.EncryptionType.class);

        // Each READY state adds its type; generic and PIN ready with SRED not ready gives
        // {GENERIC, PIN}, and none ready gives an empty set.
        if (encryptionDetails.getGenericState() == EncryptionDetailsState.READY) {
            types.add(EncryptionRequirements.EncryptionType.GENERIC);
        }
        if (encryptionDetails.getPinState() == EncryptionDetailsState.READY) {
            types.add(EncryptionRequirements.EncryptionType.PIN);
        }
        if (encryptionDetails.getSredState() == EncryptionDetailsState.READY) {
            types.add(EncryptionRequirements.EncryptionType.SRED);
        }

        encR.setEncryptionTypes(types);

        wf.paymentOperations.runAccessoryOperation(wf.accessory, wf.componentStates, new NotifyServerListener(wf));
    }

    @Override
    public void onOperationFailure(final Object o, final MposError error) {
        workflow.overallFailure(error);
    }
}
