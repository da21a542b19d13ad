/*
 * Narrows a requested set of card interfaces to the ones the processing options allow. Each
 * requested interface is kept only if at least one matching payment details source is allowed.
 * MAGSTRIPE maps to plain or fallback magnetic stripe, ICC maps to ICC, and NFC maps to
 * contactless magstripe or contactless ICC.
 */
package io.mpos.cardprocessing;

import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;

import java.util.EnumSet;

public class ActiveInterfaceResolver {

    /**
     * For example, a request of {ICC, NFC} with only NFC_ICC allowed gives {NFC}. activeInterfaces
     * must not be null, because the loop iterates over it directly.
     */
    public static EnumSet<AbstractCardProcessingModule.ActiveInterface> resolveActiveInterfaces(ProcessingOptionsContainer processingOptions, EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces) {
        // The result starts empty, so an empty request yields an empty set, and interfaces that
        // were not requested are never added even when allowed.
        EnumSet<AbstractCardProcessingModule.ActiveInterface> result = EnumSet.noneOf(AbstractCardProcessingModule.ActiveInterface.class);
        for (AbstractCardProcessingModule.ActiveInterface ai: activeInterfaces) {
            // Any ActiveInterface constant without a case here is left out of the result.
            switch (ai) {
                case MAGSTRIPE:
                    if (isMagstripeActive(processingOptions)) {
                        result.add(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE);
                    }
                    break;
                case ICC:
                    if (isIccActive(processingOptions)) {
                        result.add(AbstractCardProcessingModule.ActiveInterface.ICC);
                    }
                    break;
                case NFC:
                    if (isNfcActive(processingOptions)) {
                        result.add(AbstractCardProcessingModule.ActiveInterface.NFC);
                    }
                    break;
            }
        }
        return result;
    }

    private static boolean isMagstripeActive(ProcessingOptionsContainer processingOptions) {
            // This is true when either magnetic stripe source is allowed, so allowing only the
            // fallback source still activates magstripe.
            return processingOptions.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE)
                    || processingOptions.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
    }

    private static boolean isIccActive(ProcessingOptionsContainer processingOptions) {
        return processingOptions.isSourceAllowed(PaymentDetailsSource.ICC);
    }

    private static boolean isNfcActive(ProcessingOptionsContainer processingOptions) {
        return processingOptions.isSourceAllowed(PaymentDetailsSource.NFC_MAGSTRIPE)
                || processingOptions.isSourceAllowed(PaymentDetailsSource.NFC_ICC);
    }
}
