package kd.bos.schedule.executor.redis;

import java.net.URI;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.ExecutorServiceWrapper;
import kd.bos.schedule.zk.ZkConfig;
import redis.clients.jedis.Jedis;

/**
 * Writes the record as JSON into the Redis hash executorServerPath, under the server name, on the
 * server that Schedule.redis.url names.
 */
public class RedisExecutorServiceWrapper implements ExecutorServiceWrapper {

    public RedisExecutorServiceWrapper(ExecutorService executor) {
    }

    @Override
    public void register(ExecutorServerInfo executorServerInfo) {
        try (Jedis jedis = new Jedis(URI.create(System.getProperty("Schedule.redis.url", "redis://localhost:6379")))) {
            jedis.hset(ZkConfig.getExecutorServerPath(), executorServerInfo.getName(), SerializationUtils.toJsonString(executorServerInfo));
        }
    }

    @Override
    public String getName() {
        return getClass().getName();
    }
}
