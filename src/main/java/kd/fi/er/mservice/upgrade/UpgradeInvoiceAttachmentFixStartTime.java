/*
 * Moves one scheduled task so it runs once, three hours after the upgrade. A no-repeat PlanInfo is
 * built from the new start time, and ScheduleCreator turns it into the plan string stored in the
 * fplan column. The schedule table row with that task number is then updated with the new start
 * time and plan. After that, the schedule manager is notified through afterUpdateSchedule, so the
 * notification happens once the row holds the new values.
 */
package kd.fi.er.mservice.upgrade;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.server.schedulecreator.ScheduleCreator;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeInvoiceAttachmentFixStartTime implements IUpgradeService {
    private static Log logger = LogFactory.getLog(UpgradeInvoiceAttachmentFixStartTime.class);

    private static final String UPDATE_SQL = "update T_SCH_SCHEDULE set FSTARTTIME = ?, fplan = ? where fnumber = ?";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        logger.info("start upgrade UpgradeInvoiceAttachmentFixStartTime");
        Date date = new Date();
        // 延迟执行
        date = addHour(date, 3);
        PlanInfo planInfo = new PlanInfo();
        // With repeat mode NONE, the plan describes a single run at the start time.
        planInfo.setRepeatMode(RepeatModeEnum.NONE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        planInfo.setStartTime(calendar);
        Calendar endTime = Calendar.getInstance();
        // Only the year is changed, so the end time keeps the current month, day and clock time
        // but in 2099, well after the start.
        endTime.set(Calendar.YEAR, 2099);
        planInfo.setEndTime(endTime);
        // 生成 plan cron表达式
        ScheduleCreator creator = new ScheduleCreator();
        Map<String, Object> map = creator.create(planInfo);
        // The plan string is read from the map under the key "fplan" and cast directly, so the map
        // value must be a String.
        String fplan = (String)map.get("fplan");

        // 发票云同步定时任务
        String number = "em_SyncInvoiceAttachment_SKDP_S";
        // The update returns the number of matched rows, so 0 in the log means no schedule row has
        // this number.
        int ret = DB.update(DBRoute.of("sys"), UPDATE_SQL, new Object[]{date, fplan, number});
        result.setLog("update result: " + ret);
        logger.info(String.format("UpgradeInvoiceAttachmentFixStartTime update result: %d", ret));

        // 发票云更新定时任务部署数据
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.afterUpdateSchedule("3BIE3=A/UN90");

        logger.info("end upgrade UpgradeInvoiceAttachmentFixStartTime");
        return result;
    }

    /**
     * Adds h hours through Calendar in the default time zone, rolling over day and month
     * boundaries; a negative h moves the time back.
     */
    public static Date addHour(Date date, int h){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, h);
        return calendar.getTime();
    }
}
