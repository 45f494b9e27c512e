/*
 * Transport over the kd.bos.mq queue manager. The sender publishes a message as JSON to its type's
 * queue. The inner watcher subscribes per type, parses each body back into a MessageInfo, stamps
 * it with the delivery id, and passes it with the shared acker to the executor. setExecutor must
 * be called before any subscribed message arrives, because the callback reads the field at
 * delivery time.
 */
package kd.bos.schedule.message.mq;

import java.util.EnumSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.schedule.api.Executor;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ObjectFactory;

/**
 * Messages travel over kd.bos.mq, one queue per message type.
 */
public class MQObjectFactory implements ObjectFactory {
    private static Log log = LogFactory.getLog("kd.bos.schedule.message.mq.MQObjectFactory");
    private Executor executor;
    private final MessageWatcher watcher = new MQMessageWatcher();
    /**
     * For example, a BIZJOB message goes to kd.bos.schedule.BIZJOB; a message with no type makes
     * getQueueName throw a NullPointerException.
     */
    private final MessageSender sender = message -> QueueManager.publish(getQueueName(message.getMessageType()), SerializationUtils.toJsonString(message));

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public MessageWatcher getMessageWatcher() {
        return watcher;
    }

    @Override
    public MessageSender getMessageSender() {
        return sender;
    }

    /**
     * Package-private so that MQHelper unsubscribes with exactly the name used here.
     */
    static String getQueueName(MessageType messageType) {
        return "kd.bos.schedule." + messageType.name();
    }

    private class MQMessageWatcher implements MessageWatcher {
        private String runAt;
        /**
         * Types subscribed so far, which stop walks to unsubscribe. The EnumSet ignores a type
         * added twice.
         */
        private final Set<MessageType> watched = EnumSet.noneOf(MessageType.class);

        @Override
        public void setRunAt(String runAt) {
            this.runAt = runAt;
        }

        @Override
        public void start() {
            log.info("Schedule***MQ message watcher start at {}", runAt);
        }

        @Override
        public synchronized void stop() {
            // Synchronized together with startToWatchMessage, so no subscription can be added
            // while the set is walked and cleared.
            watched.forEach(type -> QueueManager.unsubscribe(getQueueName(type)));
            watched.clear();
        }

        @Override
        public synchronized void startToWatchMessage(MessageType messageType) {
            // Calling again for a type calls subscribe again while the set keeps a single entry;
            // MQHelper's re-register goes through this path.
            watched.add(messageType);
            QueueManager.subscribe(getQueueName(messageType), (messageId, body) -> {
                MessageInfo message = SerializationUtils.fromJsonString(body, MessageInfo.class);
                // The id comes from the delivery, not from the body, so ack and deny target the
                // message that was delivered.
                message.setMessageMQId(messageId);
                executor.processMessage(message, QueueManager.ACKER);
            });
        }
    }
}
