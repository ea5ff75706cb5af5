/*
 * Stand-in for the host platform (stubs/): turns a plan into the T_SCH_SCHEDULE column values:
 * fplan is a Quartz cron expression; a plan that runs once fires at its start time only.
 */
package kd.bos.schedule.server.schedulecreator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;

public class ScheduleCreator {
    public Map<String, Object> create(PlanInfo plan) {
        if (plan.getRepeatMode() != RepeatModeEnum.NONE) {
            throw new IllegalArgumentException("repeat mode " + plan.getRepeatMode());
        }
        Calendar s = plan.getStartTime();
        Map<String, Object> map = new HashMap<>();
        map.put("fplan", String.format("%d %d %d %d %d ? %d", s.get(Calendar.SECOND), s.get(Calendar.MINUTE),
                s.get(Calendar.HOUR_OF_DAY), s.get(Calendar.DAY_OF_MONTH), s.get(Calendar.MONTH) + 1, s.get(Calendar.YEAR)));
        map.put("frepeatmode", plan.getRepeatMode().getValue());
        map.put("fstarttime", new Timestamp(s.getTimeInMillis()));
        map.put("fendtime", plan.getEndTime() == null ? null : new Timestamp(plan.getEndTime().getTimeInMillis()));
        return map;
    }
}
