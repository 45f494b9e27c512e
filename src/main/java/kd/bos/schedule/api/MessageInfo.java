/*
 * Job message passed between nodes as JSON through SerializationUtils. It carries routing fields
 * (type, tenant, account, task id, target, status), the broker's id used to ack or deny it, and a
 * content string that fetchJobInfo parses into a JobInfo.
 */
package kd.bos.schedule.api;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * A job message; content holds its JobInfo as JSON.
 */
public class MessageInfo {
    private MessageType messageType;
    /**
     * MQMessageWatcher fills this from the delivery id on receipt, and JobProcessor hands it to
     * ack or deny; messages taken from ZooKeeper nodes keep whatever the JSON held.
     */
    private String messageMQId;
    private String tenantId;
    private String accountId;
    private String taskId;
    private String target;
    private String status;
    private String content;

    /**
     * Parses content again on every call and caches nothing, so each caller gets its own freshly
     * parsed JobInfo.
     */
    public JobInfo fetchJobInfo() {
        return SerializationUtils.fromJsonString(content, JobInfo.class);
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getMessageMQId() {
        return messageMQId;
    }

    public void setMessageMQId(String messageMQId) {
        this.messageMQId = messageMQId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // The JSON form, which is also what JobProcessor's error log prints for a failed message.
        return SerializationUtils.toJsonString(this);
    }
}
