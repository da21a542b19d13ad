/*
 * Narrows and orders candidate applications by AID prefix rules, trying preferred entries first
 * and then standard ones; if neither matches, the input list comes back unchanged.
 */
package io.mpos.emv.aid

import io.mpos.emv.priority.AidConstraints
import io.mpos.shared.paymentdetails.DefaultApplicationInformation
import io.mpos.shared.workflows.evaluator.AidEvaluator

class PriorityAidEvaluator(private val aidConstraints: AidConstraints) : AidEvaluator {

    override fun evaluate(applications: List<DefaultApplicationInformation>): List<DefaultApplicationInformation> {
        // Applications without an index sort after indexed ones below 255, and the stable sort
        // keeps ties in filtered order.
        val defaultIndex = 255 // Sort position for applications without an index

        val preferredSelection = filterByAidPrefixes(aidConstraints.preferredPriorities, applications)

        if (!preferredSelection.isNullOrEmpty()) {
            return preferredSelection.sortedBy { it.index ?: defaultIndex }
        }

        val standardSelection = filterByAidPrefixes(aidConstraints.standardPriorities, applications)

        return when {
            standardSelection.isNotEmpty() -> {
                standardSelection.sortedBy { it.index ?: defaultIndex }
            }
            else -> applications
        }
    }

    private fun filterByAidPrefixes(entries: List<AidConstraints.Entry>, applications: List<DefaultApplicationInformation>): List<DefaultApplicationInformation> {
        // Groups keep first-seen order, so only the first matching entry's priority counts, not
        // the lowest: if entries (A1,2) and (B2,1) both match, only A1 is kept.
        val prioritizedEntries =  entries.filter { entry ->
            applications.any { it.applicationIdentifier!!.startsWith(entry.aid) }
        }.groupBy { it.priority }
                .toList()
                .take(1) // We only consider the first priority group
                .flatMap { it.second }

        // An application that matches several kept entries appears once per entry.
        return prioritizedEntries.flatMap { entry ->
            applications.filter { it.applicationIdentifier!!.startsWith(entry.aid) }
        }
    }
}
