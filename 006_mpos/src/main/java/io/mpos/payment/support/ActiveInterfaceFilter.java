/*
 * Narrows the card interfaces a reader component offers to those the processing options allow as
 * payment-details sources. filterActiveInterfaces walks the component's set and keeps an interface
 * only when its private helper finds at least one allowed source for it. The helpers map
 * MAGSTRIPE, ICC and NFC to their sources. The result is a newly built set, and the passed set is
 * only read.
 */
package io.mpos.payment.support;

import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;

import java.util.EnumSet;

public class ActiveInterfaceFilter {

    /**
     * An empty input gives an empty result, and any interface other than MAGSTRIPE, ICC or NFC is
     * dropped. Example: input {MAGSTRIPE, NFC} with only NFC_ICC allowed yields {NFC}.
     */
    public static EnumSet<AbstractCardProcessingModule.ActiveInterface> filterActiveInterfaces(ProcessingOptionsContainer poc, EnumSet<AbstractCardProcessingModule.ActiveInterface> componentActiveInterfaces) {
        EnumSet<AbstractCardProcessingModule.ActiveInterface> supportedActiveInterfaces = EnumSet.noneOf(AbstractCardProcessingModule.ActiveInterface.class);

        for (AbstractCardProcessingModule.ActiveInterface activeInterface : componentActiveInterfaces) {
            switch (activeInterface) {
                case MAGSTRIPE:
                    if (hasMagstripeSource(poc)) {
                        supportedActiveInterfaces.add(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE);
                    }
                    break;
                case ICC:
                    if (hasIccSource(poc)) {
                        supportedActiveInterfaces.add(AbstractCardProcessingModule.ActiveInterface.ICC);
                    }
                    break;
                case NFC:
                    if (hasNfcSource(poc)) {
                        supportedActiveInterfaces.add(AbstractCardProcessingModule.ActiveInterface.NFC);
                    }
                    break;
                default:
                    break;
            }
        }

        return supportedActiveInterfaces;
    }

    /**
     * Fallback magstripe also counts, so MAGSTRIPE stays active when only MAGNETIC_STRIPE_FALLBACK
     * is allowed.
     */
    private static boolean hasMagstripeSource(ProcessingOptionsContainer poc) {
        return poc.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE)
                || poc.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
    }

    private static boolean hasIccSource(ProcessingOptionsContainer poc) {
        return poc.isSourceAllowed(PaymentDetailsSource.ICC);
    }

    /**
     * Either contactless source is enough to keep NFC active.
     */
    private static boolean hasNfcSource(ProcessingOptionsContainer poc) {
        return poc.isSourceAllowed(PaymentDetailsSource.NFC_MAGSTRIPE)
                || poc.isSourceAllowed(PaymentDetailsSource.NFC_ICC);
    }

}
