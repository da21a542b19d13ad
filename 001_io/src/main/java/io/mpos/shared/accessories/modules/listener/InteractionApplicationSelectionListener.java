/*
 * Callbacks for an application selection: success gives the offered applications and the one the
 * consumer picked.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import java.util.List;

/**
 * The application the consumer selected on the accessory.
 */
public interface InteractionApplicationSelectionListener {

    void success(Accessory accessory, List<ApplicationInformation> applications, ApplicationInformation selectedApplication);

    /**
     * Failure also receives the list of applications that was offered, next to the error.
     */
    void failure(Accessory accessory, List<ApplicationInformation> applications, MposError error);
}
