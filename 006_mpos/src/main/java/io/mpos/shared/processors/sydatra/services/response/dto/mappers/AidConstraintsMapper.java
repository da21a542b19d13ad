/*
 * Turns the backend's AID constraint DTO into an AidConstraints object with a preferred and a
 * standard list, each converted the same way by one private helper.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.mappers;

import io.mpos.emv.priority.AidConstraints;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProcessingOptionsDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AidConstraintsMapper {
    /**
     * priorityListDto must not be null, since both getters are called on it. Either of its lists
     * may be null.
     */
    public AidConstraints createPriorities(BackendProcessingOptionsDTO.BackendProcessingOptionsAidConstraintsDto priorityListDto) {
        List<AidConstraints.Entry> preferred = createAidConstraints(priorityListDto.getPreferred());
        List<AidConstraints.Entry> standard = createAidConstraints(priorityListDto.getStandard());

        return new AidConstraints(preferred, standard);
    }

    /**
     * A null list yields an immutable empty list. Otherwise each DTO becomes an Entry of aid and
     * priority, and the entries are sorted ascending by priority. Collections.sort is stable, so
     * entries with equal priority keep their input order. For input priorities 3, 1, 2 the result
     * is ordered 1, 2, 3.
     */
    private List<AidConstraints.Entry> createAidConstraints(List<BackendProcessingOptionsDTO.BackendProcessingOptionsAidConstraintsEntryDto> priorities) {
        if (priorities == null) {
            return Collections.emptyList();
        }

        List<AidConstraints.Entry> priorityList = new ArrayList<>(priorities.size());
        for (BackendProcessingOptionsDTO.BackendProcessingOptionsAidConstraintsEntryDto priorityEntry : priorities) {
            priorityList.add(new AidConstraints.Entry(priorityEntry.getAid(), priorityEntry.getPriority()));
        }

        Collections.sort(priorityList, new Comparator<AidConstraints.Entry>() {
            @Override
            public int compare(AidConstraints.Entry lhs, AidConstraints.Entry rhs) {
                // Integer.compare is used instead of subtraction, which could overflow for
                // priorities far apart.
                return Integer.compare(lhs.getPriority(), rhs.getPriority());
            }
        });

        return priorityList;
    }
}
