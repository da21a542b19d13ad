package io.mpos.shared.workflows.evaluator;

import io.mpos.shared.paymentdetails.DefaultApplicationInformation;

import java.util.List;

/**
 * Decides which of the card's applications are offered, and in which order.
 */
public interface AidEvaluator {

    List<DefaultApplicationInformation> evaluate(List<DefaultApplicationInformation> applications);
}
