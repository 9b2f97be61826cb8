// Platform stand-in: a message to users.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String type;

    private String title;

    private String content;

    private List<Long> userIds;

    private String senderName;

    private String tag;

    private String notifyType;

    private String nestAppid;

    private String source;

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
