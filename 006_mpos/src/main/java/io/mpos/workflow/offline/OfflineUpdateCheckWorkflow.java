/*
 * Runs the accessory update check for offline use. performUpdate first requires the offline
 * configuration to be configured and then continues with the base class's
 * fetchSystemConfiguration. checkWhitelistedAccessory picks a whitelisted entry that matches the
 * connected accessory and reports it with its update requirement. Both methods override hooks of
 * the base workflow and rely on its inherited state (offlineConfiguration, accessory,
 * deviceConfigChecked, lastError) and on its notifyCheckSuccess and notifyCheckFailure reporters.
 */
package io.mpos.workflow.offline;

import io.mpos.accessory.workflow.update.AccessoryUpdateCheckWorkflow;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.util.Pair;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class OfflineUpdateCheckWorkflow extends AccessoryUpdateCheckWorkflow {

    public OfflineUpdateCheckWorkflow(Configuration configuration,
                                      AbstractPaymentAccessory accessory,
                                      WorkflowFragmentFactory factory) {
        // Only the configuration, accessory and fragment factory are passed on; every other base
        // constructor argument is null.
        super(null, null, null, configuration, null, accessory, factory);
    }

    @Override
    protected void performUpdate() {
        if (!offlineConfiguration.isConfigured()) {
            notifyCheckFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "SDK is not configured for offline transactions"));
        } else {
            fetchSystemConfiguration();
        }
    }

    @Override
    protected void checkWhitelistedAccessory() {
        // The code treats a non-null second element as a failed lookup and otherwise uses the
        // first element as the set of matching whitelist entries.
        final Pair<Set<WhitelistAccessory>, MposError> result = offlineConfiguration.getWhitelistAccessoryForAccessory(accessory);

        if (result.getSecond() != null) {
            // The not-whitelisted prompt is shown on the accessory first. The same lookup error is
            // reported whether the prompt succeeds or fails, so the failure only arrives once the
            // prompt attempt has finished.
            PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationFailure(Accessory accessory, MposError mposError) {
                    notifyCheckFailure(result.getSecond());
                }

                @Override
                public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                    notifyCheckFailure(result.getSecond());
                }
            }, LocalizationPrompt.ACCESSORY_NOT_WHITELISTED);
        } else {
            // Copied into a list so entries can be picked by index; the set's iteration order
            // decides which entry counts as first and which as last.
            List<WhitelistAccessory> whitelistAccessories = new ArrayList<>(result.getFirst());
            DefaultAccessoryUpdateRequirement updateRequirement = new DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE, EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));

            // With the check disabled in the local provider configuration, no entry is examined,
            // and the first entry is reported with a no-update requirement that has no components.
            if (!DefaultProvider.getProviderLocalConfiguration().isAccessoryUpdatedCheckEnabled()) {
                Log.t("OfflineUpdateCheckWorkflow", "Skipping update check.");
                notifyCheckSuccess(whitelistAccessories.get(0), updateRequirement);
                return;
            }

            // Find the first accessory that does not require an update.
            for (WhitelistAccessory whitelistAccessory : whitelistAccessories) {
                updateRequirement = fetchUpdateRequirement(whitelistAccessory);
                // Once the base class has checked the device configuration and recorded an error,
                // the search stops with that error instead of trying further entries.
                if (deviceConfigChecked && lastError != null) {
                    notifyCheckFailure(lastError);
                    return;
                }

                // Example: for entries A, B and C, where A needs an update and B does not, B is
                // reported. If all three need one, the loop ends and C is reported with C's
                // requirement, the value left from the last pass.
                if (updateRequirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE) {
                    Log.t("OfflineUpdateCheckWorkflow", "update requirements=" + updateRequirement);
                    notifyCheckSuccess(whitelistAccessory, updateRequirement);
                    return;
                }
            }

            // Fall back on last accessory if none matches the requirements.
            notifyCheckSuccess(whitelistAccessories.get(whitelistAccessories.size() - 1), updateRequirement);
        }
    }

    /**
     * Starts from a no-update requirement with no components and lets the inherited
     * applyUpdateStatus adjust it for this entry, so any other status comes from that call.
     */
    private DefaultAccessoryUpdateRequirement fetchUpdateRequirement(WhitelistAccessory whitelistAccessory) {
        DefaultAccessoryUpdateRequirement updateRequirement = new DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE, EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));
        applyUpdateStatus(updateRequirement, whitelistAccessory);
        return updateRequirement;
    }
}
