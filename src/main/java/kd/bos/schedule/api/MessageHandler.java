/*
 * Per-message strategy; JobProcessor sets the factory before each handle call, so a handler can
 * rely on it inside handle.
 */
package kd.bos.schedule.api;

public interface MessageHandler {
    void setObjectFactory(ObjectFactory objectFactory);

    void handle(MessageInfo message) throws Exception;
}
