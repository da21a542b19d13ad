/*
 * Answers processing questions for a payment: whether a scheme is usable from a given source,
 * whether default cardholder verification applies, and which features and accessory behaviors are
 * on. The answers come from options that callers register. Options are looked up from most to
 * least specific: a scheme-and-source entry, then a source entry, then a shared allowed or blocked
 * default, picked by whether the scheme is one of the two excluded ones. The setters fill the maps
 * and sets, and the query methods read them live, so each answer reflects whatever has been
 * registered up to that call.
 */
package io.mpos.transactions.helper;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all details about the allowed processing and requested features of transactions.
 *
 */
public class ProcessingOptionsContainer {

    /**
     * These are the shared fallback instances that getOptions returns. Because
     * CardProcessingOptions is mutable, changing a returned object changes the fallback for every
     * later lookup.
     */
    private final CardProcessingOptions allowedDefault;
    private final CardProcessingOptions blockedDefault;

    /**
     * Holds every scheme and is never changed in this class, so the first check in
     * isSchemeSupported fails only for a null scheme, since EnumSet.contains(null) is false.
     */
    private final EnumSet<PaymentDetailsScheme> supportedSchemes;
    /**
     * GH_LINK and UNION_PAY are left out of this set. They resolve to the blocked default unless a
     * scheme-and-source entry exists for them, so source options and the allowed default never
     * apply to them.
     */
    private final EnumSet<PaymentDetailsScheme> nonExcludedSchemes;

    /**
     * Keyed by source alone, and applies to any non-excluded scheme that has no more specific
     * entry.
     */
    private Map<PaymentDetailsSource, CardProcessingOptions> sourceOptions;
    /**
     * A nested map from scheme to source to options. It is the most specific level and the only
     * one that can apply to the excluded schemes.
     */
    private Map<PaymentDetailsScheme, Map<PaymentDetailsSource, CardProcessingOptions>> sourceAndSchemeOptions;

    private EnumSet<CardProcessingOptions.AccessoryBehavior> accessoryBehaviors;
    private EnumSet<CardProcessingOptions.Feature> features;

    public ProcessingOptionsContainer() {
        this.sourceOptions = new HashMap<>();
        this.sourceAndSchemeOptions = new HashMap<>();

        this.accessoryBehaviors = EnumSet.noneOf(CardProcessingOptions.AccessoryBehavior.class);
        this.features = EnumSet.noneOf(CardProcessingOptions.Feature.class);

        this.allowedDefault = createAllowedOptions();
        this.blockedDefault = createBlockedOptions();

        this.supportedSchemes = EnumSet.allOf(PaymentDetailsScheme.class);

        this.nonExcludedSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        this.nonExcludedSchemes.remove(PaymentDetailsScheme.GH_LINK);
        this.nonExcludedSchemes.remove(PaymentDetailsScheme.UNION_PAY);
    }

    /**
     * A scheme passes only if it is in supportedSchemes and the options resolved by getOptions
     * have ALLOWED permission; the secondary permission is not consulted. For example, after
     * setSourceOptions(src, blocked options), a non-excluded scheme from src returns false.
     * UNION_PAY from a source with no scheme-specific entry also returns false, through the
     * blocked default.
     */
    public boolean isSchemeSupported(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        if (!supportedSchemes.contains(scheme)) {
            Log.t("ProcessingOptionsContainer", "The SDK currently does not support the respective scheme: " + scheme);
            return false;
        }

        CardProcessingOptions options = getOptions(scheme, source);

        if (!CardProcessingOptions.Permission.ALLOWED.equals(options.getPermission())) {
            Log.t("ProcessingOptionsContainer", "The server has blocked the usage of scheme " + scheme + " for source " + source);
            return false;
        }

        Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " is supported");
        return true;
    }

    /**
     * Ignores schemes and the scheme-and-source map. A source with no entry falls back to
     * allowedDefault, whose permission is ALLOWED, so this returns true.
     */
    public boolean isSourceAllowed(PaymentDetailsSource source) {
        if (sourceOptions.containsKey(source)) {
            return CardProcessingOptions.Permission.ALLOWED.equals(sourceOptions.get(source).getPermission());
        }

        return CardProcessingOptions.Permission.ALLOWED.equals(allowedDefault.getPermission());
    }

    public boolean isFeatureEnabled(CardProcessingOptions.Feature feature) {
        return features.contains(feature);
    }

    /**
     * True if either the merchant variant or the shopper variant of the US magstripe credit/debit
     * selection behavior has been added.
     */
    public boolean isUsMagstripeSelectionRequired() {
        return accessoryBehaviors.contains(CardProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT)
                || accessoryBehaviors.contains(CardProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER);
    }

    /**
     * Resolves options the same way isSchemeSupported does, and any verification other than
     * DEFAULT gives false. An excluded scheme with no specific entry gets the blocked default,
     * whose verification is DEFAULT, so this returns true even though the scheme is blocked.
     */
    public boolean usesDefaultCvm(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        CardProcessingOptions options = getOptions(scheme, source);

        if (!CardProcessingOptions.CardholderVerification.DEFAULT.equals(options.getCvm())) {
            Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " should use non-default CVM");
            return false;
        }

        Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " should use default CVM");
        return true;
    }

    /**
     * Precedence example: with source options for src and an entry for (UNION_PAY, src), UNION_PAY
     * from src gets that entry. A non-excluded scheme from src gets the source options, and a
     * non-excluded scheme from a source with no entry gets allowedDefault.
     */
    public CardProcessingOptions getOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        if (sourceAndSchemeOptions.containsKey(scheme) && sourceAndSchemeOptions.get(scheme).containsKey(source)) {
            return sourceAndSchemeOptions.get(scheme).get(source);
        } else if (sourceOptions.containsKey(source) && nonExcludedSchemes.contains(scheme)) {
            return sourceOptions.get(source);
        } else if (nonExcludedSchemes.contains(scheme)) {
            return allowedDefault;
        } else {
            return blockedDefault;
        }
    }

    /**
     * A later call for the same source replaces the earlier options.
     */
    public void setSourceOptions(PaymentDetailsSource source, CardProcessingOptions options) {
        sourceOptions.put(source, options);
    }

    /**
     * Creates the per-scheme map on first use. Setting the same scheme and source again replaces
     * the earlier options.
     */
    public void setSourceAndSchemeOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source, CardProcessingOptions options) {
        Map<PaymentDetailsSource, CardProcessingOptions> optionsPerSource = null;

        if (!sourceAndSchemeOptions.containsKey(scheme)) {
            optionsPerSource = new HashMap<>();
            sourceAndSchemeOptions.put(scheme, optionsPerSource);
        } else {
            optionsPerSource = sourceAndSchemeOptions.get(scheme);
        }
        optionsPerSource.put(source, options);
    }

    private CardProcessingOptions createAllowedOptions() {
        CardProcessingOptions options = new CardProcessingOptions();

        options.setPermission(CardProcessingOptions.Permission.ALLOWED);
        options.setSecondaryPermission(CardProcessingOptions.Permission.ALLOWED);
        options.setLimit(0);
        options.setCvm(CardProcessingOptions.CardholderVerification.DEFAULT);
        options.setAmount(BigDecimal.ZERO);

        return options;
    }

    private CardProcessingOptions createBlockedOptions() {
        CardProcessingOptions options = new CardProcessingOptions();

        options.setPermission(CardProcessingOptions.Permission.BLOCKED);
        options.setSecondaryPermission(CardProcessingOptions.Permission.BLOCKED);
        options.setLimit(0);
        options.setCvm(CardProcessingOptions.CardholderVerification.DEFAULT);
        options.setAmount(BigDecimal.ZERO);

        return options;
    }

    public void addFeature(CardProcessingOptions.Feature feature) {
        features.add(feature);
    }

    public void addAccessoryBehavior(CardProcessingOptions.AccessoryBehavior accessoryBehavior) {
        accessoryBehaviors.add(accessoryBehavior);
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller also change what
     * isUsMagstripeSelectionRequired reports.
     */
    public EnumSet<CardProcessingOptions.AccessoryBehavior> getAccessoryBehaviors() {
        return accessoryBehaviors;
    }

    @Override
    public String toString() {
        return "ProcessingOptionsContainer{" +
                ", mSourceSpecificOptions=" + sourceOptions +
                ", mSourceAndSchemeSpecificOptions=" + sourceAndSchemeOptions +
                ", mAccessoryBehaviors=" + accessoryBehaviors +
                ", mFeatures=" + features +
                '}';
    }
}
