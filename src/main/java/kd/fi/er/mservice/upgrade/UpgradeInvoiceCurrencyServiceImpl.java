/*
 * Upgrade step that fills empty invoice currencies. It looks up, on the sys route, the enabled
 * currency whose localized name is 人民币, then writes that id into finvoicecurrencyid wherever the
 * column is 0 in four invoice tables on the er route. If no such currency is found, it returns
 * early with only a log and makes no update.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 费用多币种，升级:发票币别为空的数据自动设置为人民币<br>
 */
public class UpgradeInvoiceCurrencyServiceImpl implements IUpgradeService {

	public UpgradeInvoiceCurrencyServiceImpl() {
	}


	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		String log = "";
		// The result is marked as a warning before any work; progress text builds up in log and is
		// stored on the result at either exit.
		result.setEl("warning");
		log = log + " first.UpgradeInvoiceCurrencyServiceImpl begin...";
		/*
		 * 1.根据人民币名称，查询启用的人民币币别
		 */
		Long fId = null;
		String sql = "SELECT a.fid,a.fnumber,a.fenable,b.fname FROM T_BD_Currency"
				+ " as a left join t_bd_currency_l as b on a.fid = b.fid WHERE b.fname = '人民币' and a.fenable = '1'";
		DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql);

		// The finally block closes the data set even if reading a row throws.
		try {
			// Rows with a null or 0 fid are skipped, and the first usable row ends the loop, so
			// any later matches are ignored.
			for (Row row : ds) {
				fId = row.getLong("fid");
				if (fId == null || fId == 0) {
					continue;
				}
				break;
			} 
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		// Also reached when the query returns no rows, since fId then stays null.
		if (fId == null || fId == 0) {
			/*
			 * 4.当人民币不存在，返回
			 */
			log = log + " second.can not find available invoice currency...";
			result.setLog(log);
			return result;
		}

		/*
		 * 5.发票币别为空的数据更新为此币别
		 */
		String updateDaily = "UPDATE t_er_invoiceinfo SET finvoicecurrencyid = %s WHERE finvoicecurrencyid = 0";
		String updatePublic = "UPDATE t_er_pubreiminvoiceinfo SET finvoicecurrencyid = %s WHERE finvoicecurrencyid = 0";
		String updatePay = "UPDATE t_er_invoiceinfocp SET finvoicecurrencyid = %s WHERE finvoicecurrencyid = 0";
		String updatePool = "UPDATE t_er_invoicepoolinfo SET finvoicecurrencyid = %s WHERE finvoicecurrencyid = 0";

		// fId is a Long, so %s prints its decimal digits; for example, an id of 1 gives SET
		// finvoicecurrencyid = 1.
		String formatDailySql = String.format(updateDaily, fId);
		String formatPublicSql = String.format(updatePublic, fId);
		String formatPaySql = String.format(updatePay, fId);
		String formatPoolSql = String.format(updatePool, fId);
		
		log = log + " 2." + formatDailySql + "," +formatPublicSql +
				 "," +formatPaySql + "," +formatPoolSql + "...";
		
		// Each update touches only rows still at 0, so running the step again changes nothing once
		// those rows are filled.
		DB.execute(DBRoute.of("er"), formatDailySql);
		DB.execute(DBRoute.of("er"), formatPublicSql);
		DB.execute(DBRoute.of("er"), formatPaySql);
		DB.execute(DBRoute.of("er"), formatPoolSql);

		log = log + "third.UpgradeInvoiceCurrencyServiceImpl end,invoice currency id is"+ fId ;
		result.setLog(log);
		return result;
	}
}
