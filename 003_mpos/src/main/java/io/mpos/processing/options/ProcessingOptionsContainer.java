/*
 * Resolves processing options for a card scheme and payment details source by falling back through
 * three layers: per-scheme-and-source entries, per-source entries, then one default instance. The
 * put methods fill the layers, getAvailability and getCvmMethod walk them, and isSchemeAllowed and
 * usesDefaultCvm turn the result into yes or no with trace logging. isSchemeAllowed also rejects
 * schemes outside a static set loaded from PaymentDetailsSchemesContainer when the class loads. A
 * separate set records accessory behaviors.
 */
package io.mpos.processing.options;

import io.mpos.processing.options.DefaultProcessingOptions.Availability;
import io.mpos.processing.options.DefaultProcessingOptions.CvmMethod;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class ProcessingOptionsContainer {

    /**
     * Fallback when neither map matches; a fresh DefaultProcessingOptions, so everything is
     * allowed and CVM is DEFAULT until changed.
     */
    DefaultProcessingOptions defaultOptions = new DefaultProcessingOptions();
    Map<PaymentDetailsSource, DefaultProcessingOptions> sourceOptions = new HashMap<>();
    /**
     * Nested map from scheme to source; an inner map is created on the first put for its scheme.
     */
    Map<PaymentDetailsScheme, Map<PaymentDetailsSource, DefaultProcessingOptions>> schemeSourceOptions = new HashMap<>();
    EnumSet<DefaultProcessingOptions.AccessoryBehavior> accessoryBehaviors = EnumSet.noneOf(DefaultProcessingOptions.AccessoryBehavior.class);

    /**
     * Filled once in the static block and shared by all instances.
     */
    static final EnumSet<PaymentDetailsScheme> supportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);

    static {
        supportedSchemes.addAll(PaymentDetailsSchemesContainer.getAllValidSchemes());
    }

    public boolean isSchemeAllowed(PaymentDetailsScheme scheme, PaymentDetailsSource paymentDetailsSource) {
        // Support is checked before configuration, so an unsupported scheme is refused even if its
        // options say ALLOWED.
        if (!supportedSchemes.contains(scheme)) {
            Log.t("ProcessingOptionsContainer", "The SDK currently does not support the respective scheme: " + scheme);
            return false;
        }

        if (Availability.ALLOWED.equals(getAvailability(scheme, paymentDetailsSource))) {
            Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + paymentDetailsSource + " is supported");
            return true;
        } else {
            Log.t("ProcessingOptionsContainer", "The server has blocked the usage of scheme " + scheme + " for source " + paymentDetailsSource);
            return false;
        }
    }

    /**
     * Looks only at per-source options and the default, ignoring scheme entries, and reads the NFC
     * availability.
     */
    public boolean isSourceAllowed(PaymentDetailsSource paymentDetailsSource) {
        if (sourceOptions.containsKey(paymentDetailsSource)) {
            return Availability.ALLOWED.equals(sourceOptions.get(paymentDetailsSource).getNfcAvailability());
        }

        return Availability.ALLOWED.equals(defaultOptions.getNfcAvailability());
    }

    public boolean usesDefaultCvm(PaymentDetailsScheme scheme, PaymentDetailsSource paymentDetailsSource) {
        CvmMethod cvmMethod = getCvmMethod(scheme, paymentDetailsSource);
        if (CvmMethod.DEFAULT != cvmMethod) {
            Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + paymentDetailsSource + " should use non-default CVM");
            return false;
        } else {
            Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + paymentDetailsSource + " should use default CVM");
            return true;
        }
    }

    /**
     * An exact scheme-and-source entry wins. The per-source entry is used only when the scheme has
     * no entry at all; if the scheme has entries for other sources only, the default is used.
     * Example: scheme A configured for source S1 only, sourceOptions holding S2 as BLOCKED,
     * default ALLOWED; (A, S2) yields ALLOWED from the default, while (B, S2) for an unconfigured
     * scheme B yields BLOCKED.
     */
    public Availability getAvailability(PaymentDetailsScheme paymentDetailsScheme, PaymentDetailsSource paymentDetailsSource) {
        Availability result;

        if (schemeSourceOptions.containsKey(paymentDetailsScheme) && schemeSourceOptions.get(paymentDetailsScheme).containsKey(paymentDetailsSource)) {
            result = schemeSourceOptions.get(paymentDetailsScheme).get(paymentDetailsSource).getNfcAvailability();
        } else if (!schemeSourceOptions.containsKey(paymentDetailsScheme) && sourceOptions.containsKey(paymentDetailsSource)) {
            result = sourceOptions.get(paymentDetailsSource).getNfcAvailability();
        } else {
            result = defaultOptions.getNfcAvailability();
        }
        return result;
    }

    /**
     * Same precedence as getAvailability, applied to the verification method.
     */
    public CvmMethod getCvmMethod(PaymentDetailsScheme paymentDetailsScheme, PaymentDetailsSource paymentDetailsSource) {
        CvmMethod result;

        if (schemeSourceOptions.containsKey(paymentDetailsScheme) && schemeSourceOptions.get(paymentDetailsScheme).containsKey(paymentDetailsSource)) {
            result = schemeSourceOptions.get(paymentDetailsScheme).get(paymentDetailsSource).getCvmMethod();
        } else if (!schemeSourceOptions.containsKey(paymentDetailsScheme) && sourceOptions.containsKey(paymentDetailsSource)) {
            result = sourceOptions.get(paymentDetailsSource).getCvmMethod();
        } else {
            result = defaultOptions.getCvmMethod();
        }

        return result;
    }

    /**
     * Replaces any earlier entry for the source; the instance is stored by reference, so later
     * changes to it show in lookups.
     */
    public void putSourceOptions(PaymentDetailsSource paymentDetailsSource, DefaultProcessingOptions nfcOptions) {
        this.sourceOptions.put(paymentDetailsSource, nfcOptions);
    }

    /**
     * Adds or replaces the entry for one source under the scheme, keeping entries for that
     * scheme's other sources.
     */
    public void putSchemeSourceOptions(PaymentDetailsScheme paymentDetailsScheme, PaymentDetailsSource paymentDetailsSource, DefaultProcessingOptions nfcOptions) {
        Map<PaymentDetailsSource, DefaultProcessingOptions> schemeMap;
        if (!schemeSourceOptions.containsKey(paymentDetailsScheme)) {
            schemeMap = new HashMap<>();
            schemeSourceOptions.put(paymentDetailsScheme, schemeMap);
        } else {
            schemeMap= schemeSourceOptions.get(paymentDetailsScheme);
        }

        schemeMap.put(paymentDetailsSource, nfcOptions);
    }

    public void addAccessoryBehavior(DefaultProcessingOptions.AccessoryBehavior accessoryBehavior) {
        // EnumSet ignores a behavior already present.
        this.accessoryBehaviors.add(accessoryBehavior);
    }

    /**
     * Returns the container's own set, so changes made by the caller alter this container.
     */
    public EnumSet<DefaultProcessingOptions.AccessoryBehavior> getAccessoryBehaviors() {
        return accessoryBehaviors;
    }

    @Override
    public String toString() {
        return "ProcessingOptionsContainer{" +
                ", mDefaultsOptions=" + sourceOptions +
                ", mData=" + schemeSourceOptions +
                ", mAccessoryBehaviors=" + accessoryBehaviors +
                '}';
    }
}
