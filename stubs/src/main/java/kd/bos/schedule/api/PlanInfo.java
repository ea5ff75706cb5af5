/* Stand-in for the host platform (stubs/): a schedule's plan: repeat mode, start and end. */
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {
    private RepeatModeEnum repeatMode;
    private Calendar startTime;
    private Calendar endTime;

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }
}
