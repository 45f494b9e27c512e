package kd.bos.schedule.api;

/**
 * The job a message carries: taskClassName names a Runnable class with a no-arg constructor.
 */
public class JobInfo {
    private String taskId;
    private RouteMode routeMode;
    private String taskClassName;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public RouteMode getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(RouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }
}
