/*
 * Resolves which ProcessingOptions apply to each card scheme and source pair, and answers the
 * allow, CVM and co-branding questions from that result. Options are registered through
 * setSourceOptions and setSchemeSourceOptions. getOptions picks the most specific match: first a
 * scheme-and-source entry, then a source entry, then a built-in allowed or blocked default chosen
 * by whether the scheme is in the default set. Accessory features and behaviors are kept as
 * separate enum sets that callers add to and query, and extras holds AidConstraints alongside
 * them.
 */
package io.mpos.emv.priority;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.ProcessingOptions;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains information about processing options and their usage, as well as
 * accessory behaviors and features.
 *
 * This information can be used to query whether a given source/scheme
 * pair is supported with the currently applied options.
 */
public class ProcessingOptionsContainer {

    /**
     * Built-in fallbacks returned by getOptions when no registered entry matches; they differ only
     * in status and fallback status.
     */
    private final ProcessingOptions allowedOptions;
    private final ProcessingOptions blockedOptions;
    /**
     * Holds every scheme constant, so isSchemeAllowed rejects through it only a null scheme, for
     * which EnumSet.contains returns false.
     */
    private final EnumSet<PaymentDetailsScheme> allSchemes;
    /**
     * Schemes that may use source-wide or built-in allowed options; any scheme outside it is
     * blocked unless it has its own scheme-and-source entry.
     */
    private final EnumSet<PaymentDetailsScheme> defaultSchemes;
    private Map<PaymentDetailsSource, ProcessingOptions> sourceOptions = new HashMap<>();
    /**
     * Per-scheme maps keyed by source; setSchemeSourceOptions creates each inner map on first use.
     */
    private Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> schemeSourceOptions = new HashMap<>();
    private EnumSet<ProcessingOptions.Behavior> behaviors = EnumSet.noneOf(ProcessingOptions.Behavior.class);
    private EnumSet<ProcessingOptions.Feature> features = EnumSet.noneOf(ProcessingOptions.Feature.class);
    private AidConstraints extras;

    public ProcessingOptionsContainer() {
        allowedOptions = createAllowedOptions();
        blockedOptions = createBlockedOptions();
        allSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        defaultSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        // Removing these three makes them opt-in. For example, UNION_PAY read from a source whose
        // source entry is ALLOWED still resolves to blockedOptions, unless setSchemeSourceOptions
        // was called for that exact pair.
        defaultSchemes.remove(PaymentDetailsScheme.GH_LINK);
        defaultSchemes.remove(PaymentDetailsScheme.UNION_PAY);
        defaultSchemes.remove(PaymentDetailsScheme.UNION_PAY_COMMON_DEBIT);
        extras = new AidConstraints();
    }

    /**
     * Is the scheme supported (that is, currently allowed), given the provided source?
     *
     * @param scheme Scheme in question
     * @param source the used source
     * @return true if it is supported, false otherwise
     */
    public boolean isSchemeAllowed(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        if (!allSchemes.contains(scheme)) {
            Log.t("ProcessingOptionsContainer", "The SDK currently does not support the respective scheme: " + scheme);
            return false;
        }

        // Status comes from getOptions, so this check follows its precedence; a scheme outside
        // defaultSchemes with no explicit entry fails here.
        if (getOptions(scheme, source).getStatus() != ProcessingOptions.Status.ALLOWED) {
            Log.t("ProcessingOptionsContainer", "The server has blocked the usage of scheme " + scheme + " for source " + source);
            return false;
        }

        Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " is supported");
        return true;
    }

    /**
     * Looks only at source-wide entries and never at scheme-and-source ones. A source with no
     * entry falls back to allowedOptions, which is built with status ALLOWED.
     */
    public boolean isSourceAllowed(PaymentDetailsSource source) {
        if (sourceOptions.containsKey(source)) {
            return ProcessingOptions.Status.ALLOWED.equals(sourceOptions.get(source).getStatus());
        }

        return ProcessingOptions.Status.ALLOWED.equals(allowedOptions.getStatus());
    }

    /**
     * Does the accessory support the provided feature?
     *
     * @param feature Feature in question
     * @return true if it is supported, false otherwise
     */
    public boolean hasFeature(ProcessingOptions.Feature feature) {
        return features.contains(feature);
    }

    /**
     * Should the scheme use the default CVM, given the provided source?
     *
     * @param scheme Scheme in question
     * @param source the used source
     * @return true if the default CVM should be used, false otherwise
     */
    public boolean usesDefaultCvm(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        // Both built-in fallbacks use CVM.DEFAULT, so a false result can only come from a
        // registered entry.
        if (getOptions(scheme, source).getCvm() != ProcessingOptions.CVM.DEFAULT) {
            Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " should use non-default CVM");
            return false;
        }

        Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " should use default CVM");
        return true;
    }

    /**
     * Example: with a source entry for source S set to blocked and a scheme-and-source entry for
     * scheme X on S set to allowed, X on S resolves to the allowed entry because the first check
     * wins. A default scheme with no entries at all resolves to allowedOptions.
     */
    public ProcessingOptions getOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        if (schemeSourceOptions.containsKey(scheme) && schemeSourceOptions.get(scheme).containsKey(source)) {
            return schemeSourceOptions.get(scheme).get(source);
        }

        // A source entry applies only to default schemes, so it cannot unlock the schemes removed
        // in the constructor.
        if (sourceOptions.containsKey(source) && (defaultSchemes.contains(scheme))) {
            return sourceOptions.get(source);
        }

        if (defaultSchemes.contains(scheme)) {
            return allowedOptions;
        }

        return blockedOptions;
    }

    /**
     * Replaces any earlier entry for the same source.
     */
    public void setSourceOptions(PaymentDetailsSource source, ProcessingOptions options) {
        sourceOptions.put(source, options);
    }

    /**
     * Creates the inner map the first time a scheme is seen, then stores or replaces the entry for
     * the source.
     */
    public void setSchemeSourceOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source, ProcessingOptions options) {
        Map<PaymentDetailsSource, ProcessingOptions> sourceDependentOptions;
        if (!schemeSourceOptions.containsKey(scheme)) {
            sourceDependentOptions = new HashMap<>();
            schemeSourceOptions.put(scheme, sourceDependentOptions);
        } else {
            sourceDependentOptions = schemeSourceOptions.get(scheme);
        }

        sourceDependentOptions.put(source, options);
    }

    /**
     * Status and fallback status both ALLOWED, zero fallback retries, default CVM, zero no-CVM
     * limit and co-branding on.
     */
    private ProcessingOptions createAllowedOptions() {
        ProcessingOptions options = new ProcessingOptions();
        options.setStatus(ProcessingOptions.Status.ALLOWED);
        options.setFallbackStatus(ProcessingOptions.Status.ALLOWED);
        options.setFallbackRequiredRetries(0);
        options.setCvm(ProcessingOptions.CVM.DEFAULT);
        options.setNoCvmLimit(BigDecimal.ZERO);
        options.setCoBrandingSupported(true);

        return options;
    }

    /**
     * Same values as createAllowedOptions except that both statuses are BLOCKED.
     */
    private ProcessingOptions createBlockedOptions() {
        ProcessingOptions options = new ProcessingOptions();
        options.setStatus(ProcessingOptions.Status.BLOCKED);
        options.setFallbackStatus(ProcessingOptions.Status.BLOCKED);
        options.setFallbackRequiredRetries(0);
        options.setCvm(ProcessingOptions.CVM.DEFAULT);
        options.setNoCvmLimit(BigDecimal.ZERO);
        options.setCoBrandingSupported(true);

        return options;
    }

    public void addFeature(ProcessingOptions.Feature feature) {
        features.add(feature);
    }

    /**
     * Returns the live set, so changes made by the caller alter what hasFeature answers.
     */
    public EnumSet<ProcessingOptions.Feature> getFeatures() {
        return features;
    }

    public void addBehavior(ProcessingOptions.Behavior behavior) {
        behaviors.add(behavior);
    }

    /**
     * Returns the live set; requiresCreditDebitSelection reads it, so changes made by the caller
     * affect that result.
     */
    public EnumSet<ProcessingOptions.Behavior> getBehaviors() {
        return behaviors;
    }

    public AidConstraints getExtras() {
        return extras;
    }

    public void setExtras(AidConstraints extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "ProcessingOptionsContainer{" +
                ", sourceSpecificOptions=" + sourceOptions +
                ", sourceAndSchemeSpecificOptions=" + schemeSourceOptions +
                ", accessoryBehaviors=" + behaviors +
                ", features=" + features +
                '}';
    }

    /**
     * True if either the merchant or the shopper selection behavior was added; having both counts
     * the same as having one.
     */
    public boolean requiresCreditDebitSelection() {
        return behaviors.contains(ProcessingOptions.Behavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT) ||
            behaviors.contains(ProcessingOptions.Behavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER);
    }

    /**
     * Both getters hand out the internal maps, so writes through them change what getOptions
     * resolves.
     */
    public Map<PaymentDetailsSource, ProcessingOptions> getSourceOptions() {
        return sourceOptions;
    }

    public Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> getSchemeSourceOptions() {
        return schemeSourceOptions;
    }

    /**
     * Both built-in fallbacks have co-branding enabled, so only a registered entry can make this
     * false.
     */
    public boolean supportsCoBranding(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        return getOptions(scheme, source).isCoBrandingSupported();
    }
}
