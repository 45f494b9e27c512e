/*
 * Observation hook that only writes each event as one info log line; nothing is stored.
 */
package kd.bos.schedule.next.observable.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SchObservableCollectData {
    private static Log log = LogFactory.getLog("kd.bos.schedule.next.observable.util.SchObservableCollectData");

    /**
     * Records an observed scheduling event in the log.
     */
    public static void collectData(String tenantId, String accountId, String side, String event, Object message) {
        // The tenant, account, side and event are logged as given, with no checks on them.
        log.info("Schedule***observe tenant:{}, account:{}, side:{}, event:{}, message:{}", tenantId, accountId, side, event, message);
    }
}
