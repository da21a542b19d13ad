/*
 * Immutable list of optional process steps, filled through the nested Builder. The set keeps the
 * order in which steps were added and drops a step that equals one already added.
 */
package io.mpos.transactionprovider.processparameters;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Optional steps a transaction process runs before the transaction itself (for example asking
 * for a tip), in the order they were added.
 */
public final class TransactionProcessParameters {

    private final Set<ProcessStepParameters> steps;

    private TransactionProcessParameters(Builder builder) {
        // The builder's set is copied before it is wrapped, so later addStep calls on the same
        // builder do not change an instance already built.
        this.steps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.steps));
    }

    public Set<ProcessStepParameters> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return "TransactionProcessParameters{steps=" + steps + '}';
    }

    public static class Builder {

        private final Set<ProcessStepParameters> steps = new LinkedHashSet<>();

        public Builder addStep(ProcessStepParameters step) {
            steps.add(step);
            return this;
        }

        /**
         * Shorthand that builds a tipping step asking for a tip amount with the given suggestion,
         * then adds it through addStep.
         */
        public Builder addAskForTipStep(BigDecimal suggestedAmount) {
            return addStep(new TippingProcessStepParameters.Builder().askForTipAmount().suggestedAmount(suggestedAmount).build());
        }

        /**
         * Can be called more than once. Each call captures the steps added so far, and a builder
         * with no steps gives an empty set.
         */
        public TransactionProcessParameters build() {
            return new TransactionProcessParameters(this);
        }
    }
}
