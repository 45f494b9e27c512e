// Stand-in for the platform monitor's health levels.
package kd.bos.mservice.monitor;

public enum HealthLevel {
    NORMAL(0), OVERLOAD(1), ERROR(2);

    private final int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
