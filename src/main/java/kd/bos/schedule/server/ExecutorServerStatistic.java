/*
 * Statistic form of an executor record that can be reduced back to the plain record type.
 */
package kd.bos.schedule.server;

import kd.bos.schedule.api.ExecutorServerInfo;

public class ExecutorServerStatistic extends ExecutorServerInfo {

    /**
     * Copies every field into a new ExecutorServerInfo so serializing it yields only the base
     * fields. The detail map is shared, not copied.
     */
    public ExecutorServerInfo toExecutorServerInfo() {
        ExecutorServerInfo info = new ExecutorServerInfo();
        info.setId(getId());
        info.setName(getName());
        info.setStartTime(getStartTime());
        info.setStarted(isStarted());
        info.setDetail(getDetail());
        return info;
    }
}
