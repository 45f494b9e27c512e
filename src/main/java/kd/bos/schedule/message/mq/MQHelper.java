/*
 * Static helpers that drop or restore the queue subscription for one message type while the
 * executor runs.
 */
package kd.bos.schedule.message.mq;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.ExecutorService;

public class MQHelper {
    private static Log log = LogFactory.getLog("kd.bos.schedule.message.mq.MQHelper");

    /**
     * Subscribes the type's queue again through the running executor's watcher.
     */
    public static boolean reRegisterJobConsumer(MessageType messageType) {
        try {
            // Goes through the running executor's watcher, so deliveries reach that executor and
            // the type is recorded in its watched set. Any throwable is logged and returned as
            // false instead of being thrown.
            ExecutorService.getInstance().getObjectFactory().getMessageWatcher().startToWatchMessage(messageType);
            log.info("Schedule***re-register consumer of {}", messageType);
            return true;
        } catch (Throwable t) {
            log.error("Schedule***re-register consumer of {} error", messageType, t);
            return false;
        }
    }

    public static boolean unRegisterJobConsumer(MessageType messageType) {
        // Unsubscribes the queue directly, bypassing the watcher, so the watcher's watched set
        // still lists the type. Returns true whenever unsubscribe returns normally.
        QueueManager.unsubscribe(MQObjectFactory.getQueueName(messageType));
        log.info("Schedule***unregister consumer of {}", messageType);
        return true;
    }
}
