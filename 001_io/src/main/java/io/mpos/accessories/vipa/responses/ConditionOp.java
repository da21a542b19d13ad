package io.mpos.accessories.vipa.responses;

/**
 * Groups of a TlvSpec: how the unsolicited flag of a response must be for the spec to match.
 * NOT wants a solicited response, SAME an unsolicited one, ALWAYS takes either. The kinds of
 * response name these groups: a RESPONSE answers a command, a NOTIFICATION comes unsolicited and
 * an OUTCOME can come either way.
 */
public final class ConditionOp {

    public static final int NOT = 0;
    public static final int SAME = 1;
    public static final int ALWAYS = 2;

    public static final int RESPONSE = NOT;
    public static final int NOTIFICATION = SAME;
    public static final int OUTCOME = ALWAYS;

    private ConditionOp() {
    }
}
