/*
 * Produces random identifiers as UUID strings with the dashes removed.
 */
package io.mpos.offline.transaction;

import java.util.UUID;

public final class UuidHelper {

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }

}
