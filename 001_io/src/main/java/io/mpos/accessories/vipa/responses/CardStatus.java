/*
 * Mutable pair of flags recording whether a card is present and whether it is ready. Both default
 * to false, and CardStatusSpec.parseCardStatus sets them.
 */
package io.mpos.accessories.vipa.responses;

public final class CardStatus {

    private boolean isPresent;
    private boolean isReady;

    public boolean getPresent() {
        return isPresent;
    }

    public void setPresent(boolean present) {
        isPresent = present;
    }

    public boolean getReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

}
