// Stand-in for the platform MQ's acknowledgement of one delivery, by its message id.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);
}
