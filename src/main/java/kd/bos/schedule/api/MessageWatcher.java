/*
 * Subscriber lifecycle: record where it runs, start, subscribe once per message type, then stop to
 * drop the subscriptions.
 */
package kd.bos.schedule.api;

public interface MessageWatcher {
    void setRunAt(String runAt);

    void start();

    void stop();

    void startToWatchMessage(MessageType messageType);
}
