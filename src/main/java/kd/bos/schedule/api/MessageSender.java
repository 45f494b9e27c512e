/*
 * Hands one message to the transport; the MQ sender publishes it as JSON to the queue for its
 * type.
 */
package kd.bos.schedule.api;

public interface MessageSender {
    void send(MessageInfo message);
}
