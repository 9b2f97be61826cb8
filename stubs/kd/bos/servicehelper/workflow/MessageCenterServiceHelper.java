// Platform stand-in: records each message sent, outside the store, so a rollback keeps them.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
        SENT.addAll(messageInfos);
        return Collections.singletonMap("success", true);
    }

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
