/*
 * Ends the key step for both key loading and key generation: removes SECURITY from the requirement
 * and marks encryption as required in the shared context. Then it stops for a restart when the
 * flag is set, or moves on to checkConfiguration.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;

final class KeyActivationListener implements EncryptionActivateListener {
	private AccessoryUpdateWorkflow workflow;

	KeyActivationListener(final AccessoryUpdateWorkflow workflow) {
		this.workflow = workflow;
	}

	@Override
	public void success(final Accessory accessory, final EncryptionDetails encryptionDetails, final boolean finished) {
		workflow.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
		workflow.componentStates.getRequirements().setRequired(true);

		if (finished) {
			workflow.restartRequired = true;
			return;
		}

		workflow.checkConfiguration();
	}

	@Override
	public void failure(final Accessory accessory, final MposError error) {
		workflow.overallFailure(error);

	}
}
