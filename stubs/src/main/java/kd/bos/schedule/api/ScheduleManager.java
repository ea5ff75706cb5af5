/* Stand-in for the host platform (stubs/): the scheduler's service for deployed schedules. */
package kd.bos.schedule.api;

public interface ScheduleManager {
    /** Reloads the schedule with this id (T_SCH_SCHEDULE.FID) after its rows were changed. */
    void afterUpdateSchedule(String scheduleId);
}
