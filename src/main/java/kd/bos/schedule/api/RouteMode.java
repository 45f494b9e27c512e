/*
 * Fan-out mode of a broadcast job; the tests expect only SHARDINGBROADCAST messages to be given a
 * new task id.
 */
package kd.bos.schedule.api;

public enum RouteMode {
    BROADCAST, SHARDINGBROADCAST
}
