package io.mpos.specs.emv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing an Application List request tag.
 */
public class TagApplicationList extends MappedBinaryTlv {

    public static int TAG = 0xDFA204;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Protected rather than private, so subclasses can build instances without going through
     * create.
     */
    protected TagApplicationList(byte[] value) {
        super(TAG_BYTES, value);
    }

    public enum ApplicationListAction {
        RETRIEVE((byte) (0x00)),
        UNKNOWN((byte) (0x99));

        private byte value;

        ApplicationListAction(byte value) {
            this.value = value;
        }
    }

    /**
     * Creates a new TagApplicationList carrying the given application list action
     *
     * @return the new TagApplicationList
     */
    public static TagApplicationList create(ApplicationListAction action) {
        // The value is always a single byte taken from the action. A null action throws
        // NullPointerException.
        return new TagApplicationList(new byte[] {action.value});
    }

    @Override
    public String getDescription() {
        return "Retrieves the application lists from the card swiped/tapped/inserted";
    }
}
