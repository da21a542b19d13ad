/*
 * Decides whether a connected accessory's reported software or OS version differs from any
 * whitelist requirement that applies to it. Both public checks run the same private loop. They
 * differ only in the name prefix a requirement must carry and in which reported version they
 * compare.
 */
package io.mpos.accessories.vipa.helpers;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A checker for {@link AccessoryDetails}, which checks the details of connected accessories for mismatched
 * software/os versions in comparison to the given {@link WhitelistAccessoryRequirement} objects.
 */
public final class AccessoryRequirementChecker {
    /**
     * Requirement names that end with any of these, after lowercasing, are skipped by both checks.
     * A requirement named "root.CRT", for example, never counts as a mismatch.
     */
    private static final Set<String> excludedSuffixes = Collections.singleton("crt");

    public final boolean hasMismatchedSoftware(AccessoryDetails accessoryDetails, List<WhitelistAccessoryRequirement> checks) {
        // Only requirements whose lowercased name starts with this prefix are compared against the
        // software version.
        return hasMismatch("vipa_", checks, accessoryDetails.getSoftwareVersion());
    }

    public final boolean hasMismatchedOs(AccessoryDetails accessoryDetails, List<WhitelistAccessoryRequirement> checks) {
        // The empty prefix matches every name, so every non-excluded requirement is compared
        // against the OS version, including those that carry the software prefix.
        return hasMismatch("", checks, accessoryDetails.getOsVersion());
    }

    /**
     * Returns true at the first applicable requirement whose version is set and is not exactly
     * equal, case-sensitively, to version. A null list, an empty list, or requirements with only
     * null versions give false.
     */
    private boolean hasMismatch(String prefix, List<WhitelistAccessoryRequirement> checks, String version) {
        if (checks == null) {
            return false;
        }

        for (WhitelistAccessoryRequirement check : checks) {
            String match = check.getName().toLowerCase();

            boolean isExcluded = false;

            Iterator<String> suffixes = excludedSuffixes.iterator();
            while (suffixes.hasNext()) {
                if (match.endsWith(suffixes.next())) {
                    isExcluded = true;
                    break;
                }
            }

            if (!isExcluded && match.startsWith(prefix) && check.getVersion() != null && !version.equals(check.getVersion())) {
                return true;
            }
        }
        return false;
    }
}
