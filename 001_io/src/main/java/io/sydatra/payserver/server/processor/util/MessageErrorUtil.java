package io.sydatra.payserver.server.processor.util;

import io.mpos.errors.MposError;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageStatus;
import io.sydatra.payserver.bridge.model.message.response.MessageError;

public final class MessageErrorUtil {
    private MessageErrorUtil() {
    }

    /**
     * A non-null SDK error turns the message to status ERROR and is attached to it; a null error
     * leaves the message as it is.
     */
    public static void addNonNullError(MasterMessage message, MposError mposError) {
        if (mposError == null) {
            return;
        }
        message.setStatus(MessageStatus.ERROR);
        message.setError(new MessageError(String.valueOf(mposError.getErrorType()), mposError.getInfo(), mposError.getDeveloperInfo()));
    }
}
