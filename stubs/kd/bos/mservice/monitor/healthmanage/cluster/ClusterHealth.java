// Stand-in for the platform monitor's cluster health: the level named by property "cluster.health".
package kd.bos.mservice.monitor.healthmanage.cluster;

import kd.bos.mservice.monitor.HealthLevel;

public class ClusterHealth {

    public static int getHealth(String instanceId) {
        return HealthLevel.valueOf(System.getProperty("cluster.health", "NORMAL")).getLevel();
    }
}
