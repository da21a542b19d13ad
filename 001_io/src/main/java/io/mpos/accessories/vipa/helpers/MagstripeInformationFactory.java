/*
 * Builds a new MagstripeInformation from raw track data on each create call.
 */
package io.mpos.accessories.vipa.helpers;

import io.mpos.shared.paymentdetails.MagstripeInformation;

public class MagstripeInformationFactory {
    public MagstripeInformation create(String rawTracks) {
        return new MagstripeInformation(rawTracks);
    }
}
