/*
 * Node roles read from Schedule.deployMode; the tests expect DISABLE and SCHEDULE_NODE to refuse
 * executor handlers.
 */
package kd.bos.schedule.api;

public enum ScheduleDeployMode {
    DISABLE, SCHEDULE_NODE, EXECUTOR_NODE, ALL
}
