package kd.bos.schedule.server.broadcast;

import kd.bos.schedule.executor.BizJobHandler;

/**
 * Runs a broadcast job under the task id that ExecutorService gave its message.
 */
public class BroadcastJobHandler extends BizJobHandler {
}
