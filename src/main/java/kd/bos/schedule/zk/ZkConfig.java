/*
 * Each getter pairs one property with a default, so a property set or cleared between calls
 * changes behaviour immediately; the tests rely on this. Bad values are handled differently per
 * getter: some fall back to the default, others throw.
 */
package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ScheduleDeployMode;

/**
 * The scheduler's settings, read from system properties on every call.
 */
public class ZkConfig {

    public static boolean isSupportZk() {
        // Anything other than a case-insensitive true, such as yes, reads as false; when unset the
        // value is true.
        return Boolean.parseBoolean(System.getProperty("Schedule.supportZk", "true"));
    }

    public static String getHosts() {
        return System.getProperty("Schedule.zk.hosts", "localhost:2181");
    }

    /**
     * Seconds between the executor daemon's checks.
     */
    public static long getSelfCheck() {
        // A non-numeric value falls back to 30, because Long.getLong returns the default when
        // parsing fails.
        return Long.getLong("Schedule.selfCheck", 30);
    }

    public static String getExecutorServerName() {
        // The default argument is evaluated on every call, so the instance id is fetched even when
        // the property is set.
        return System.getProperty("Schedule.executorServerName", Instance.getInstanceId());
    }

    public static String getExecutorServerPath() {
        return System.getProperty("Schedule.executorServerPath", "/schedule/executor");
    }

    public static String getJobRootPath() {
        return System.getProperty("Schedule.jobRootPath", "/schedule/job");
    }

    public static ScheduleDeployMode getDeployMode() {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name such
        // as all.
        return ScheduleDeployMode.valueOf(System.getProperty("Schedule.deployMode", "ALL"));
    }

    public static String getMessageMode() {
        return System.getProperty("Schedule.messageMode", "MQ");
    }

    /**
     * The message types this node consumes, from a comma list of names; all types when unset.
     */
    public static List<MessageType> getAccessJobMsgType() {
        String types = System.getProperty("Schedule.accessJobMsgType");
        if (types == null) {
            // A fixed-size list over a fresh values() array, so callers cannot add to it.
            return Arrays.asList(MessageType.values());
        }
        List<MessageType> accessTypes = new ArrayList<>();
        for (String type : types.split(",")) {
            // Each piece is trimmed, so BIZJOB, REALTIMEJOB works. An empty piece, as in
            // BIZJOB,,REALTIMEJOB or an empty property, throws IllegalArgumentException; a single
            // trailing comma is dropped by split.
            accessTypes.add(MessageType.valueOf(type.trim()));
        }
        return accessTypes;
    }

    /**
     * Returned as the raw text and never parsed here.
     */
    public static String isCheckServerStatusStr() {
        return System.getProperty("Schedule.checkServerStatus", "false");
    }

    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
