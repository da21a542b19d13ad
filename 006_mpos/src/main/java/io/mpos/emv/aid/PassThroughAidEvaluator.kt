/*
 * Returns the candidate application list as given, with its order and entries left unchanged.
 */
package io.mpos.emv.aid

import io.mpos.shared.paymentdetails.DefaultApplicationInformation
import io.mpos.shared.workflows.evaluator.AidEvaluator

internal class PassThroughAidEvaluator() : AidEvaluator {
    override fun evaluate(aidEntryList: List<DefaultApplicationInformation>): List<DefaultApplicationInformation> {
        return aidEntryList
    }
}
