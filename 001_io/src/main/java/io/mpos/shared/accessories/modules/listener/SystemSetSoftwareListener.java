package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import java.util.List;

/**
 * The outcome of uploading software or firmware files to the accessory.
 */
public interface SystemSetSoftwareListener {

    void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> files, boolean finished);

    void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> files, MposError error);
}
