/*
 * Decides whether a payment scheme read from a given source may be used and which CVM it needs, by
 * resolving a ProcessingOption for each scheme and source pair. Options are registered through
 * putSourceOption and putSchemeSourceOption. getOption then looks them up in a fixed order: a
 * scheme-and-source option, then a source option if the scheme is enabled, then an allowed or
 * blocked default. isSchemeAllowed and isDefaultCvm both read through getOption, so each
 * registration changes their answers from then on. Feature flags and accessory behaviours are kept
 * in two sets beside the options and are only added to, tested and returned.
 */
package io.mpos.internal.abort;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class ProcessingOptionsContainer {

    /**
     * default option that allows usage.
     */
    private final ProcessingOption allowedDefault;
    /**
     * default option that blocks usage, used for schemes which are not enabled.
     */
    private final ProcessingOption blockedDefault;
    /**
     * all schemes which the SDK supports.
     */
    private final EnumSet<PaymentDetailsScheme> supportedSchemes;
    /**
     * schemes which may fall back to the source options or the allowed default.
     */
    private final EnumSet<PaymentDetailsScheme> enabledSchemes;

    /**
     * options which define independent to a scheme, if the source is allowed or not (including certain CVM usage).
     */
    private Map<PaymentDetailsSource, ProcessingOption> sourceOptions = new HashMap<>();
    /**
     * options per source per scheme.
     */
    private Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOption>> schemeSourceOptions = new HashMap<>();
    /**
     * Accessory behaviours and features start empty and grow only through addAccessoryBehavior and
     * addFeature, or through the live sets returned by their getters.
     */
    private EnumSet<ProcessingOption.AccessoryBehavior> accessoryBehaviors = EnumSet.noneOf(ProcessingOption.AccessoryBehavior.class);
    private EnumSet<ProcessingOption.Feature> features = EnumSet.noneOf(ProcessingOption.Feature.class);

    public ProcessingOptionsContainer() {

        final ProcessingOption allowedDefault = new ProcessingOption();
        allowedDefault.setState(ProcessingOption.AccessState.ALLOWED);
        allowedDefault.setDefaultState(ProcessingOption.AccessState.ALLOWED);
        allowedDefault.setLimit(0);
        allowedDefault.setCvm(ProcessingOption.CvmType.DEFAULT);
        allowedDefault.setAmount(BigDecimal.ZERO);

        this.allowedDefault = allowedDefault;

        final ProcessingOption blockedDefault = new ProcessingOption();
        blockedDefault.setState(ProcessingOption.AccessState.BLOCKED);
        blockedDefault.setDefaultState(ProcessingOption.AccessState.BLOCKED);
        blockedDefault.setLimit(0);
        blockedDefault.setCvm(ProcessingOption.CvmType.DEFAULT);
        blockedDefault.setAmount(BigDecimal.ZERO);

        this.blockedDefault = blockedDefault;

        // Every scheme starts as supported and enabled. GH_LINK and UNION_PAY are then removed
        // from the enabled set, so without a scheme-and-source option they resolve to
        // blockedDefault.
        supportedSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        enabledSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        enabledSchemes.remove(PaymentDetailsScheme.GH_LINK);
        enabledSchemes.remove(PaymentDetailsScheme.UNION_PAY);
    }

    public final boolean isSchemeAllowed(PaymentDetailsScheme paymentDetailsScheme, PaymentDetailsSource paymentDetailsSource) {
        // supportedSchemes holds every scheme constant and is never changed afterwards, so this
        // check fails only for a null scheme, since EnumSet.contains returns false for null.
        if (!supportedSchemes.contains(paymentDetailsScheme)) {
            Log.t(getClass().getSimpleName(), "The SDK currently does not support the respective scheme: " + paymentDetailsScheme);
            return false;
        }

        final ProcessingOption option = getOption(paymentDetailsScheme, paymentDetailsSource);

        // Only the state of the resolved option matters here, not its limit, amount or default
        // state.
        if (option.getState() != ProcessingOption.AccessState.ALLOWED) {
            Log.t(getClass().getSimpleName(), "The server has blocked the usage of scheme " + paymentDetailsScheme + " for source " + paymentDetailsSource);
            return false;
        }

        Log.t(getClass().getSimpleName(), "The scheme " + paymentDetailsScheme + " using source " + paymentDetailsSource + " is supported");
        return true;
    }

    public final boolean isSourceAllowed(PaymentDetailsSource paymentDetailsSource) {
        // Unlike getOption, this looks only at the source. With no source option it falls back to
        // allowedDefault, whose state the constructor sets to ALLOWED, so an unregistered source
        // counts as allowed whatever the scheme.
        if (sourceOptions.containsKey(paymentDetailsSource)) {
            return ProcessingOption.AccessState.ALLOWED.equals(sourceOptions.get(paymentDetailsSource).getState());
        }
        return ProcessingOption.AccessState.ALLOWED.equals(allowedDefault.getState());
    }

    public final boolean hasFeature(ProcessingOption.Feature feature) {
        return this.features.contains(feature);
    }

    public final boolean isDefaultCvm(PaymentDetailsScheme paymentDetailsScheme, PaymentDetailsSource paymentDetailsSource) {
        final ProcessingOption option = getOption(paymentDetailsScheme, paymentDetailsSource);
        // Both fallback options use CVM DEFAULT, so only a registered option can make this return
        // false.
        if (option.getCvm() != ProcessingOption.CvmType.DEFAULT) {
            Log.t(getClass().getSimpleName(), "The scheme " + paymentDetailsScheme + " using source " + paymentDetailsSource + " should use non-default CVM");
            return false;
        }

        Log.t(getClass().getSimpleName(), "The scheme " + paymentDetailsScheme + " using source " + paymentDetailsSource + " should use default CVM");
        return true;
    }

    /**
     * central resolve if there is an option or if the default should be used.
     */
    public final ProcessingOption getOption(PaymentDetailsScheme paymentDetailsScheme, PaymentDetailsSource paymentDetailsSource) {
        // Worked example for source S. A scheme with its own entry for S gets that entry, even
        // GH_LINK or UNION_PAY. An enabled scheme without one gets the source option for S if
        // there is one, else allowedDefault. UNION_PAY without its own entry gets blockedDefault
        // even when S has a source option, and a null scheme also ends at blockedDefault.
        if (schemeSourceOptions.containsKey(paymentDetailsScheme) && schemeSourceOptions.get(paymentDetailsScheme).containsKey(paymentDetailsSource)) {
            return schemeSourceOptions.get(paymentDetailsScheme).get(paymentDetailsSource);
        }
        if (sourceOptions.containsKey(paymentDetailsSource) && enabledSchemes.contains(paymentDetailsScheme)) {
            return sourceOptions.get(paymentDetailsSource);
        }
        if (enabledSchemes.contains(paymentDetailsScheme)) {
            // The shared default instances themselves are returned, so a caller that changes one
            // alters the fallback for every later lookup.
            return allowedDefault;
        }
        return blockedDefault;
    }

    public final void putSourceOption(PaymentDetailsSource source, ProcessingOption option) {
        sourceOptions.put(source, option);
    }

    public final void putSchemeSourceOption(PaymentDetailsScheme scheme, PaymentDetailsSource source, ProcessingOption option) {
        Map<PaymentDetailsSource, ProcessingOption> optionsBySchemeAndSource;
        // The per-scheme map is created on first use; a second put for the same scheme and source
        // replaces the earlier option.
        if (!this.schemeSourceOptions.containsKey(scheme)) {
            optionsBySchemeAndSource = new HashMap<>();
            schemeSourceOptions.put(scheme, optionsBySchemeAndSource);
        } else {
            optionsBySchemeAndSource = schemeSourceOptions.get(scheme);
        }

        optionsBySchemeAndSource.put(source, option);
    }

    public final void addFeature(ProcessingOption.Feature feature) {
        features.add(feature);
    }

    public final EnumSet<ProcessingOption.Feature> getFeatures() {
        return features;
    }

    public final void addAccessoryBehavior(ProcessingOption.AccessoryBehavior behavior) {
        accessoryBehaviors.add(behavior);
    }

    public final EnumSet<ProcessingOption.AccessoryBehavior> getAccessoryBehaviors() {
        return accessoryBehaviors;
    }

    @Override
    public final String toString() {
        return "ProcessingOptionsContainer{" +
                ", mSourceSpecificOptions=" + sourceOptions +
                ", mSourceAndSchemeSpecificOptions=" + schemeSourceOptions +
                ", mAccessoryBehaviors=" + accessoryBehaviors +
                ", mFeatures=" + features +
                '}';
    }

    public final boolean requiresCreditDebitSelection() {
        // True if either the merchant or the shopper variant of the credit or debit selection
        // behaviour has been added.
        return accessoryBehaviors.contains(ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT) || accessoryBehaviors.contains(ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER);
    }

    /**
     * returns all source specific options. Can be empty.
     */
    public final Map<PaymentDetailsSource, ProcessingOption> getSourceOptions() {
        // The live map is returned, so changes to it change what getOption and isSourceAllowed
        // see.
        return sourceOptions;
    }

    /**
     * returns all scheme and source specific options.
     */
    public final Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOption>> getSchemeSourceOptions() {
        return schemeSourceOptions;
    }

}
