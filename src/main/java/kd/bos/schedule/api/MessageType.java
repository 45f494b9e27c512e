/*
 * Job categories; each one gets its own thread pool, and in MQ mode its own queue named
 * kd.bos.schedule. plus the constant name.
 */
package kd.bos.schedule.api;

public enum MessageType {
    REALTIMEJOB, BIZJOB, BROADCASTJOB, WorkFlowJOB
}
