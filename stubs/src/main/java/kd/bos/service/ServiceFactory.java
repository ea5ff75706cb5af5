/* Stand-in for the host platform (stubs/): the platform's services by interface. */
package kd.bos.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {
    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) (ScheduleManager) ServiceFactory::reloadSchedule;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /** The scheduler reads the schedule's row again; it fires at the start time the row holds. */
    private static void reloadSchedule(String scheduleId) {
        String plan = kd.bos.db.DB.query(kd.bos.db.DBRoute.of("sys"), "select fnumber, fstarttime, fplan from t_sch_schedule where fid = ?",
                new Object[]{scheduleId}, rs -> rs.next() ? rs.getString(1) + " at " + rs.getTimestamp(2) + " (" + rs.getString(3).trim() + ")" : null);
        LOG.info(plan == null ? "schedule " + scheduleId + " not found, nothing deployed" : "schedule " + scheduleId + " deployed: " + plan);
    }
}
