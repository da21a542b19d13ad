/*
 * Holds display text lines and a footer; the private constructor makes Builder the only way to
 * create one, and it sets both fields.
 */
package io.mpos.shared.accessories.modules;

public class DisplayHtmlData {

    private String[] text;
    private String footerText;

    private DisplayHtmlData() {

    }

    public String[] getText() {
        return text;
    }

    public String getFooterText() {
        return footerText;
    }


    public static class Builder {

        private final String[] text;
        /**
         * Defaults to an empty string, so a built instance has a non-null footer unless
         * setFooterText is given null.
         */
        private String footerText = "";

        public Builder(String[] text) {
            this.text = text;
        }

        public Builder setFooterText(String footerText) {
            this.footerText = footerText;
            return this;
        }

        public DisplayHtmlData build() {
            DisplayHtmlData output = new DisplayHtmlData();
            output.text = this.text;
            output.footerText = this.footerText;
            return output;
        }
    }
}
