/*
 * Supplies the matching watcher and sender for one message transport.
 */
package kd.bos.schedule.api;

public interface ObjectFactory {
    MessageWatcher getMessageWatcher();

    MessageSender getMessageSender();
}
