/*
 * Recomputes, for each expense-share bill and its waiting-amortization rows, the tax share, the
 * untaxed share and its converted amount, and writes them back to T_ER_EXPENSESHAREWAIT. The entry
 * method streams a left join of bills to waiting rows and hands every row to handleThisApproveTax.
 * That method derives the values and issues its own update. A failure on one row marks the result
 * unsuccessful, but the loop carries on with the next row.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.utils.AmountUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 待摊时选池本次摊销报销单币别的核定税额升级
 */
public class UpgradeApproveTaxServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();

		try {
			DBRoute er = DBRoute.of("er");

			DB.query(er,
					"select sharebill.fid,fsumsharerate,FCurrencyID,wait.FDetailID,wait.fexchangerate,wait.fquotetype,wait.fapprovetax,wait.fthisapproveamount from t_er_expensesharebill sharebill left join t_er_expensesharewait wait on sharebill.fid = wait.fid",
					resultSet -> {

						while (resultSet.next()) {
							try {
								// Catching per row lets the remaining rows still be upgraded,
								// while each failure is recorded through setErrorInfo.
								handleThisApproveTax(resultSet, result);
							} catch (Exception e) {
								result.setSuccess(false);
								result.setErrorInfo("error:" + e);
							}
						}

						return null;
					});

			result.setLog(String.format(
					ResManager.loadKDString("费用分摊单：本次待摊核定税额已升级完成。", "UpgradeApproveTaxServiceImpl_1", "fi-er-mservice")));
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorInfo("error:" + e);
		}

		return result;
	}

	private void handleThisApproveTax(ResultSet resultSet, UpgradeResult result) throws Exception {
		Long id = resultSet.getLong("fid");
		if (id == null) {
			return;
		}
		Long currencyId = resultSet.getLong("FCurrencyID");
		// JDBC getLong returns 0 for SQL NULL, so the zero check catches a missing currency;
		// currency id 1 is then used to pick the precision.
		if (currencyId == null || currencyId == 0L) {
			result.setLog(id + " currency is null");
			currencyId = 1L;
		}
		int precision = AmountUtils.getCurrencyPrecision(currencyId);
		// 获取分摊比例
		BigDecimal sumShareRate = resultSet.getBigDecimal("fsumsharerate");
		if (sumShareRate == null) {
			result.setLog(id + " sumShareRate is null");
			// This exception is caught by the per-row handler, so no update is written for this
			// row.
			throw new Exception(id + " sumShareRate is null");
		}

		List<Object[]> args = new LinkedList<>();

		Long  pkValue = resultSet.getLong("FDetailID");
		String quotetypeWait = resultSet.getString("fquotetype");
		BigDecimal approveTax = resultSet.getBigDecimal("fapprovetax");
		// Because of the left join, a bill without waiting rows yields null wait columns; they
		// default to zero tax, zero amount and rate 1.
		if(approveTax == null){
			approveTax = BigDecimal.ZERO;
			result.setLog("approveTax is null");
		}

		BigDecimal thisApproveAmount = resultSet.getBigDecimal("fthisapproveamount");
		if(thisApproveAmount == null){
			thisApproveAmount = BigDecimal.ZERO;
			result.setLog( "thisApproveAmount is null");
		}
		BigDecimal changeRate = resultSet.getBigDecimal("fexchangerate");
		if(changeRate == null){
			changeRate = BigDecimal.ONE;
			result.setLog("changeRate is null");
		}
		// The rate is a percentage cut to 4 decimals, rounded half up, e.g. tax
		// 10.00 at 33.335% gives 10.00 × 0.3334 = 3.334000.
		BigDecimal thisApprove = approveTax.multiply(sumShareRate.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP));
		// Continuing the example, an approved amount of 100.00 leaves 100.00 − 3.334000 =
		// 96.666000 untaxed.
		BigDecimal thisApproveNoTax = thisApproveAmount.subtract(thisApprove);
		// A missing quote type falls back to "0" before conversion at the currency precision.
		String detailQuoteType = ObjectUtils.defaultIfNull(quotetypeWait, "0");
		BigDecimal thisCurPrice = AmountUtils.getCurrencyAmount(thisApproveNoTax,changeRate,precision,detailQuoteType);
		args.add(new Object[] {thisApprove, thisApproveNoTax,thisCurPrice, pkValue});

		// args holds only the one row built above, so each call updates a single FDETAILID.
		if (!args.isEmpty()) {
			DB.executeBatch(DBRoute.of("er"),
					"UPDATE T_ER_EXPENSESHAREWAIT SET fthisapprovetax = ?,fthisapprovenotax = ?,fthiscurprice = ? WHERE FDETAILID = ?;", args);
		}
	}
}
