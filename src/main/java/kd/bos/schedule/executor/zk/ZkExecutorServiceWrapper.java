/*
 * Publishes the executor record into ZooKeeper at the configured server path joined with the
 * server name, using the executor's own store session.
 */
package kd.bos.schedule.executor.zk;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.ExecutorServiceWrapper;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Writes the record as JSON at executorServerPath/name through the executor's ZooKeeper store.
 */
public class ZkExecutorServiceWrapper implements ExecutorServiceWrapper {
    private final ExecutorService executor;

    public ZkExecutorServiceWrapper(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void register(ExecutorServerInfo executorServerInfo) {
        // write creates any missing parents and overwrites an existing node, so registering again
        // replaces the record. With the defaults and the name executor-1 the node is
        // /schedule/executor/executor-1.
        executor.getStore().write(ZkConfig.getExecutorServerPath() + "/" + executorServerInfo.getName(), SerializationUtils.toJsonString(executorServerInfo));
    }

    @Override
    public String getName() {
        return getClass().getName();
    }
}
