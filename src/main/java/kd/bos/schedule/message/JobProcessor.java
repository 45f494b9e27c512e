/*
 * One pool task. The caller fills the four setters, then run gives the factory to the handler,
 * handles the message, and settles it by its MQ id through the acker. Because each processor holds
 * a single handler, a message that reaches several handlers is settled once per handler.
 */
package kd.bos.schedule.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;

/**
 * Runs one handler on one message, then acks it; a handler that throws gets the message denied.
 */
public class JobProcessor implements Runnable {
    private static Log log = LogFactory.getLog("kd.bos.schedule.message.JobProcessor");
    private ObjectFactory objectFactory;
    private MessageHandler handler;
    private MessageInfo message;
    private MessageAcker acker;

    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    public void setMessage(MessageInfo message) {
        this.message = message;
    }

    public void setAcker(MessageAcker acker) {
        this.acker = acker;
    }

    @Override
    public void run() {
        try {
            // Set on every run, so a handler instance shared across messages has the factory
            // before it handles anything.
            handler.setObjectFactory(objectFactory);
            handler.handle(message);
            // A null acker, as on the ZooKeeper broadcast path, means the message is neither acked
            // nor denied.
            if (acker != null) {
                acker.ack(message.getMessageMQId());
            }
        } catch (Throwable t) {
            log.error("Schedule***job handle error, message:{}", message, t);
            if (acker != null) {
                acker.deny(message.getMessageMQId());
            }
        }
    }
}
