/*
 * Lifecycle base for scheduler services. start asks the subclass for a factory for the configured
 * message mode and opens a ZooKeeper session. Pools are built lazily, one per type, on first
 * request. stop shuts every pool, closes the session and clears isStart, so start must have run
 * before stop.
 */
package kd.bos.schedule.message;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Holds what a scheduler service shares: the message object factory, the ZooKeeper store and one
 * thread pool per message type.
 */
public abstract class AbstractService {
    protected ObjectFactory objectFactory;
    protected ActiveKeyValueStore zkStore;
    /**
     * Volatile so that threads other than the one calling stop see it turn false; this class only
     * ever clears it.
     */
    protected volatile boolean isStart;
    private final Map<MessageType, SchThreadPoolWrapper> threadPools = new EnumMap<>(MessageType.class);

    public void start() {
        objectFactory = createObjectFactory(ZkConfig.getMessageMode());
        zkStore = new ActiveKeyValueStore(ZkConfig.getHosts());
    }

    public void stop() {
        // Shutting down and clearing under the same lock keeps getThreadPool from handing out a
        // pool while it is being shut. Once the map is cleared, a later request builds a fresh
        // pool.
        synchronized (threadPools) {
            threadPools.values().forEach(SchThreadPoolWrapper::shutdown);
            threadPools.clear();
        }
        // zkStore is only assigned in start, so this line needs start to have run.
        zkStore.close();
        isStart = false;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public SchThreadPoolWrapper getThreadPool(MessageType messageType) {
        synchronized (threadPools) {
            // Size comes from the system property named by
            // ExecutorService.SCHEDULE_EXECUTOR_NUMOFWORKTHREAD_KEY and defaults to 4. For BIZJOB
            // the pool is named BOSSchedule-BIZJOB, and its threads BOSSchedule-BIZJOB-1, -2 and
            // so on.
            return threadPools.computeIfAbsent(messageType, type -> new SchThreadPoolWrapper("BOSSchedule-" + type.name(),
                    Integer.getInteger(ExecutorService.SCHEDULE_EXECUTOR_NUMOFWORKTHREAD_KEY, 4)));
        }
    }

    public static String getRunServerName() {
        return ZkConfig.getExecutorServerName();
    }

    protected abstract ObjectFactory createObjectFactory(String messageMode);
}
