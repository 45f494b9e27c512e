package kd.bos.schedule.message;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.MessageInfo;

public class MessageCreator {

    /**
     * A copy of the message carrying the given status; detail is not kept, as MessageInfo has no
     * field for it.
     */
    public static MessageInfo createStatusMessage(MessageInfo message, String status, String detail) {
        MessageInfo statusMessage = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(message), MessageInfo.class);
        statusMessage.setStatus(status);
        return statusMessage;
    }
}
