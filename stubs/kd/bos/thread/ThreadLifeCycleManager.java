// Stand-in for the platform's thread context manager: there is no context to carry here.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }
}
