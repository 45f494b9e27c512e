// Stand-in for the platform's MQ: an in-memory broker whose queues live in this JVM.
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;

public class QueueManager {
    private static Log log = LogFactory.getLog("kd.bos.mq.support.QueueManager");
    private static final AtomicLong LAST_ID = new AtomicLong();
    private static final Map<String, BlockingQueue<String>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<String, Thread> CONSUMERS = new ConcurrentHashMap<>();
    private static final Map<String, String> UNSETTLED = new ConcurrentHashMap<>();

    /**
     * Settles the deliveries of every queue: an acked message is done, a denied one is dropped.
     */
    public static final MessageAcker ACKER = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            UNSETTLED.remove(messageId);
        }

        @Override
        public void deny(String messageId) {
            String body = UNSETTLED.remove(messageId);
            if (body != null) {
                log.warn("Schedule***fakemq message {} denied and dropped: {}", messageId, body);
            }
        }
    };

    public static String getMQType(String region) {
        return System.getProperty("mq.type", "fakemq");
    }

    /**
     * Queues the message; it waits there until the queue has a consumer.
     */
    public static void publish(String queue, String body) {
        getQueue(queue).add(body);
    }

    /**
     * Makes consumer the queue's only consumer: a thread of its own hands it each message with a
     * new id.
     */
    public static void subscribe(String queue, BiConsumer<String, String> consumer) {
        unsubscribe(queue);
        BlockingQueue<String> messages = getQueue(queue);
        Thread delivery = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    String body = messages.take();
                    String messageId = String.valueOf(LAST_ID.incrementAndGet());
                    UNSETTLED.put(messageId, body);
                    consumer.accept(messageId, body);
                }
            } catch (InterruptedException e) {
                // unsubscribed
            }
        }, "fakemq-" + queue);
        delivery.setDaemon(true);
        CONSUMERS.put(queue, delivery);
        delivery.start();
    }

    /**
     * Stops the queue's consumer once its current delivery is done; later messages wait.
     */
    public static void unsubscribe(String queue) {
        Thread delivery = CONSUMERS.remove(queue);
        if (delivery != null) {
            delivery.interrupt();
            try {
                delivery.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static BlockingQueue<String> getQueue(String queue) {
        return QUEUES.computeIfAbsent(queue, name -> new LinkedBlockingQueue<>());
    }
}
