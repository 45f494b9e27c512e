// Stand-in for the platform's instance description, read from system properties.
package kd.bos.instance;

public class Instance {

    public static String getInstanceId() {
        return System.getProperty("instanceId", "executor-1");
    }

    public static String[] getAppIds() {
        String appIds = System.getProperty("appIds");
        return appIds == null ? null : appIds.split(",");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }
}
