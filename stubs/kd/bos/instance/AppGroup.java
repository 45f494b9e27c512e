// Stand-in for the platform's app group of this instance, read from a system property.
package kd.bos.instance;

public class AppGroup {

    public static String getCurAppGroup() {
        return System.getProperty("appGroup", "default");
    }
}
