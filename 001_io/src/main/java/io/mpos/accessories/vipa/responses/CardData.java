/*
 * Mutable holder for an enabled flag and three text values, read and written through plain getters
 * and setters. Nothing validates the values: the text fields stay null until set and enabled
 * defaults to false.
 */
package io.mpos.accessories.vipa.responses;

public final class CardData {
    private boolean enabled;
    private String firstText;
    private String secondText;
    private String thirdText;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFirstText() {
        return firstText;
    }

    public void setFirstText(String firstText) {
        this.firstText = firstText;
    }

    public String getSecondText() {
        return secondText;
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }

    public String getThirdText() {
        return thirdText;
    }

    public void setThirdText(String thirdText) {
        this.thirdText = thirdText;
    }
}
