/* Stand-in for the host platform (stubs/): how often a schedule plan repeats. */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    /** Runs once, at the start time. */
    NONE("n");

    private final String value;

    RepeatModeEnum(String value) {
        this.value = value;
    }

    /** The code stored in T_SCH_SCHEDULE.FREPEATMODE. */
    public String getValue() {
        return value;
    }
}
