package kd.bos.schedule.executor;

import kd.bos.schedule.api.ExecutorServerInfo;

/**
 * Publishes an executor's server record where other nodes look for it.
 */
public interface ExecutorServiceWrapper {
    void register(ExecutorServerInfo executorServerInfo);

    String getName();
}
