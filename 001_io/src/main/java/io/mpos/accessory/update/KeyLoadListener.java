/*
 * Used for key loading: activates the keys fetched in checkSecurity on the device's security
 * module, continuing in KeyActivationListener; a fetch failure ends the update.
 */
package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.AccessoryKeysCallback;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.helper.Log;

final class KeyLoadListener implements AccessoryKeysCallback {

	private AccessoryUpdateWorkflow workflow;

	KeyLoadListener(final AccessoryUpdateWorkflow workflow) {
		this.workflow = workflow;
	}

	@Override
	public void success(final AccessoryKeys keys) {
		Log.t("AccessoryUpdateWorkflow", "injecting keys");

		workflow.accessory.getSecurityModule().activateEncryption(keys, new KeyActivationListener(workflow));
	}

	@Override
	public void failure(final MposError error) {
		workflow.overallFailure(error);
	}

}
