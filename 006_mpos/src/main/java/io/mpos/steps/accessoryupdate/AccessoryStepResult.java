package io.mpos.steps.accessoryupdate;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.AccessoryProcessDetails;

/**
 * Result of a step working on the accessory: the accessory and the details of its accessory
 * process. The error is the one of those details.
 */
public class AccessoryStepResult extends StepResult {

    private Accessory accessory;
    private AccessoryProcessDetails details;

    public AccessoryStepResult(ResultStatus status) {
        this.status = status;
    }

    public AccessoryStepResult(ResultStatus status, Accessory accessory, AccessoryProcessDetails details) {
        this.status = status;
        this.accessory = accessory;
        this.details = details;
        this.error = details != null ? details.getError() : null;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    public AccessoryProcessDetails getDetails() {
        return details;
    }
}
