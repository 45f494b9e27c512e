/*
 * Mutable record of one executor: id, name, start time, a started flag and a string detail map.
 * The wrappers serialize it to JSON and publish it, in ZooKeeper or in a Redis hash.
 */
package kd.bos.schedule.api;

import java.util.Map;

/**
 * The record an executor publishes about itself.
 */
public class ExecutorServerInfo {
    private String id;
    private String name;
    private long startTime;
    /**
     * Defaults to true, so a newly built record reads as started unless setStarted(false) is
     * called.
     */
    private boolean started = true;
    /**
     * The setter stores the caller's map by reference. The tests expect the key electionserver to
     * carry the ZooKeeper hosts string.
     */
    private Map<String, String> detail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public Map<String, String> getDetail() {
        return detail;
    }

    public void setDetail(Map<String, String> detail) {
        this.detail = detail;
    }
}
