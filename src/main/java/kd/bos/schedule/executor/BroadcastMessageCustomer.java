/*
 * Links a ZooKeeper node to the running executor: each value written at the path is parsed as a
 * MessageInfo and processed with a null acker, so nothing is acked or denied.
 */
package kd.bos.schedule.executor;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.MessageInfo;

/**
 * Takes the broadcast messages written to one ZooKeeper node.
 */
public class BroadcastMessageCustomer {

    public void addBroadcastListener(String path) {
        ExecutorService.getInstance().getStore().watch(path,
                data -> ExecutorService.getInstance().processMessage(SerializationUtils.fromJsonString(data, MessageInfo.class), null));
    }
}
