/*
 * Contract for taking one job message along with the acker, which callers may pass as null, that
 * settles it.
 */
package kd.bos.schedule.api;

import kd.bos.mq.MessageAcker;

public interface Executor {
    void processMessage(MessageInfo message, MessageAcker acker);
}
