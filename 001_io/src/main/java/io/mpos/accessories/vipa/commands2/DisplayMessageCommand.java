/*
 * Shows up to three strings on the display_text.html screen. The third string is scanned for
 * keywords that pick images, the first becomes the header and the second becomes the message. Each
 * shown item is a key TLV followed by a value TLV in one template. The image pair, when present,
 * comes before the header pair. The template is sent as the data of an APDU with class 0xD2,
 * instruction 0xE0 and P2 0x01.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.accessories.vipa.tags.VipaHtmlFieldKey;
import io.mpos.accessories.vipa.tags.VipaHtmlFieldValue;
import io.mpos.accessories.vipa.tags.VipaHtmlResourcePath;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

public final class DisplayMessageCommand implements VipaCommand {

    public DisplayMessageCommand(String[] displayMessages) {
        this.lines = displayMessages;
    }

    @Override
    public final ApduCommand toApdu() {
        ConstructedTlv dataTlv = new TagMpiVipaTemplateCommand();
        dataTlv.addItem(VipaHtmlResourcePath.fromString("display_text.html"));

        // The image step runs first because its result decides whether the header is padded.
        boolean addedImage = addImageItem(lines, dataTlv);

        // A null array, an empty array, or a null or empty first entry skips the header.
        if (this.lines != null && this.lines.length > 0 && (this.lines[0] != null && this.lines[0].length() != 0)) {
            String text = lines[0];
            if (!addedImage) {
                // Without an image, two newlines are put in front of the header, e.g. "Hello"
                // becomes "\n\nHello".
                text = "\n\n" + text;
            }

            VipaHtmlFieldKey keyTlv = VipaHtmlFieldKey.fromString("header");
            VipaHtmlFieldValue valueTlv = VipaHtmlFieldValue.fromString(text);
            dataTlv.addItem(keyTlv);
            dataTlv.addItem(valueTlv);
        }

        // The message is sent only when a non-empty second entry exists, whether or not a header
        // was sent.
        if (this.lines != null && this.lines.length >= 2 && (this.lines[1] != null && this.lines[1].length() != 0)) {
            String text = lines[1];
            VipaHtmlFieldKey keyTlv = VipaHtmlFieldKey.fromString("message");
            VipaHtmlFieldValue valueTlv = VipaHtmlFieldValue.fromString(text);
            dataTlv.addItem(keyTlv);
            dataTlv.addItem(valueTlv);
        }

        return new ApduCommand(CLA, INS, P1, P2, dataTlv.serialize());
    }

    /**
     * Returns true only when it added an image pair. A missing, null or empty third entry, or one
     * that matches no keyword, adds nothing and returns false.
     */
    private static boolean addImageItem(String[] messages, ConstructedTlv constructedTlv) {
        if (messages != null && messages.length >= 3) {
            if (messages[2] != null && messages[2].length() != 0) {
                String displayHint = messages[2].toLowerCase();
                StringBuilder builder = new StringBuilder();

                // Keywords are checked in table order and every match is kept. For example,
                // "Insert or swipe" gives the chip image, four non-breaking spaces, then the swipe
                // image. Matches of the same image are not merged: "processing, waiting" gives the
                // wait image twice.
                for (String[] imgTag : IMAGE_MAP) {
                    String keyword = imgTag[0];
                    String imgHtml = imgTag[1];

                    if (displayHint.contains(keyword)) {
                        if (builder.length() != 0) {
                            builder.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                        }

                        builder.append(imgHtml);
                    }
                }

                if (builder.length() == 0) {
                    return false;
                } else {
                    VipaHtmlFieldKey keyTlv = VipaHtmlFieldKey.fromString("image");
                    VipaHtmlFieldValue valueTlv = VipaHtmlFieldValue.fromString(builder.toString());
                    constructedTlv.addItem(keyTlv);
                    constructedTlv.addItem(valueTlv);
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static final byte CLA = (byte) 0xD2;
    private static final byte INS = (byte) 0xE0;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x01;

    /**
     * Pairs of a lowercase substring keyword and the HTML image tag it selects; three keywords
     * share the wait image.
     */
    private static final String[][] IMAGE_MAP = new String[][]{{"processing", "<img src='img/wait.gif'>"}, {"waiting", "<img src='img/wait.gif'>"}, {"updating", "<img src='img/wait.gif'>"}, {"insert", "<img src='img/chip_large.png'>"}, {"swipe", "<img src='img/swipe_large.png'>"}, {"present", "<img src='img/tap_large.png'>"}};

    private String[] lines;

}
