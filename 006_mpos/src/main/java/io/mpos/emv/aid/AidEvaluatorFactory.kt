/*
 * Chooses the AID evaluator for a transaction: it filters by priority when preferred AID selection
 * is enabled and the cardholder did not choose manually, and otherwise passes the list through
 * unchanged.
 */
package io.mpos.emv.aid

import io.mpos.emv.priority.ProcessingOptionsContainer
import io.mpos.shared.paymentdetails.DefaultPaymentDetails
import io.mpos.shared.provider.ProcessingOptions
import io.mpos.shared.workflows.evaluator.AidEvaluator
import io.mpos.transactions.Transaction

class AidEvaluatorFactory(private val processingOptionsContainer: ProcessingOptionsContainer) {
    fun createEvaluator(transaction: Transaction): AidEvaluator {
        // The cast throws ClassCastException unless the transaction carries DefaultPaymentDetails.
        val paymentDetails = transaction.paymentDetails as DefaultPaymentDetails

        return if (processingOptionsContainer.behaviors.contains(ProcessingOptions.Behavior.PREFERRED_AID_SELECTION) &&
                !paymentDetails.manualApplicationSelection) {
            val emvPriorities = processingOptionsContainer.extras
            PriorityAidEvaluator(emvPriorities)
        } else {
            PassThroughAidEvaluator()
        }
    }
}
