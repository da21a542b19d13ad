/*
 * Describes the terminal information response as three top-level nodes. They are the terminal
 * identification tag, a 0xEE node with serial number, terminal name and OS version, and a 0xEF
 * node with terminal name and OS version.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.accessories.vipa.tags.VipaOsVersion;
import io.mpos.accessories.vipa.tags.VipaTerminalName;
import io.mpos.specs.emv.TagInterfaceDeviceSerialNumber;
import io.mpos.specs.emv.TagTerminalIdentification;

public final class TerminalInfoSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.RESPONSE;
    }

    @Override
    public TagPath getTagTree() {
        // Terminal name and OS version appear under both 0xEE and 0xEF, while the serial number is
        // listed only under 0xEE.
        return new TagPath(
                new TagNode(TagTerminalIdentification.TAG),
                new TagNode(0xEE,
                        new TagNode(TagInterfaceDeviceSerialNumber.TAG),
                        new TagNode(VipaTerminalName.tagNumber),
                        new TagNode(VipaOsVersion.tagNumber)
                ),
                new TagNode(0xEF,
                        new TagNode(VipaTerminalName.tagNumber),
                        new TagNode(VipaOsVersion.tagNumber)
                )
        );
    }
}
