/*
 * Grants permission items on the reimbursement entities during an upgrade.
 * afterExecuteSqlWithResult ignores its four parameters, logs around a call to the static
 * checkingBillsProcessPermissionForPT, and returns the log. That method builds a fixed table of
 * five-element rows and passes it in a single call to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, with null as the second argument. Some item
 * ids in the table are held in private static fields, and no state outside those fields is kept.
 */
package kd.fi.er.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 报销云实体级别操作权限升级脚本
 * 
 *
 */
public class ErEntityOperatePermissionUpgrade implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ErEntityOperatePermissionUpgrade.class);



	/**
	 * An instance method that writes a static field, so a value set through one instance is seen
	 * by all instances.
	 */
	public void setExistAppIDs(String[] existAppIDs) {
		ErEntityOperatePermissionUpgrade.existAppIDs = existAppIDs;
	}

	private static String[] newPermissionNumbers = { "QXX0148" };
	private static String[] er_applypaybill = { "QXX0014" };
	private static String[] er_withholdingbill = { "QXX0009", "QXX0010" };
	private static String[] existAppIDs = { "kdem", "em" };
	/**
	 * Used as the item id of the er_contractbill row only.
	 */
	private static String close = "01L1OZ8JGMB3";
	/**
	 * Used as the item id of the er_dailyapplybill row only.
	 */
	private static String withholding = "3KAZSJDMB405";
	/**
	 * Used with frozen as an item id in rows for er_dept_reimctl and er_reimburseamount.
	 */
	private static String unfrozen = "/ZGH5XQLCQXT";
	/**
	 * Paired with unfrozen, so each of those two entities gets one row for each.
	 */
	private static String frozen = "/ZGFVHPL=ML7";
	/**
	 * Used in one of the two er_checkingpaybill rows.
	 */
	private static String generatevoucher = "/LRTO/JV2TYZ";
	/**
	 * Used as the item id of the er_dailyvehiclebill row only.
	 */
	private static String changedprojectower = "1R76Z0N/QLYQ";

	/**
	 * Nothing here catches exceptions, so a failure in the permission helper propagates out before
	 * "update end" is logged.
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();
		upgradeResult.setLog("update begin");
		// The grant logic is static, so it can be called without an instance of this class.
		checkingBillsProcessPermissionForPT();
		upgradeResult.setLog("update end");
		return upgradeResult;
	}

	/**
	 * 为报销云各实体追加操作权限项的授权
	 * 
	 */
	public static void checkingBillsProcessPermissionForPT() {
		// Each row holds: the entity number, a second string that is the same in every row, the
		// entity number again, one item id, and a Long[] holding only
		// PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID. An entity with several items gets one
		// row per item, so er_payeer has six rows. Arrays.asList returns a fixed-size list, so a
		// new row must be written into the literal; calling add would throw
		// UnsupportedOperationException. The whole list goes to the helper in a single call.
		List<Object[]> oldEntPerItem2Neweplist = Arrays.asList(new Object[][] {
				new Object[] { "er_contractbill", "47150e89000000ac", "er_contractbill", close,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_applypaybill", "47150e89000000ac", "er_applypaybill",
						"4730fc9e000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_withholdingbill", "47150e89000000ac", "er_withholdingbill",
						"80513207000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_withholdingbill", "47150e89000000ac", "er_withholdingbill",
						"804f6478000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
				new Object[] { "er_dailyapplybill", "47150e89000000ac", "er_dailyapplybill",
						withholding,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_billingpool", "47150e89000000ac", "er_billingpool",
						"4730fc9f000003ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_billingpool", "47150e89000000ac", "er_billingpool",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_billingpool", "47150e89000000ac", "er_billingpool",
						"4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_rel_expense_fundflow", "47150e89000000ac",
						"er_rel_expense_fundflow", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_hotelbill", "47150e89000000ac", "er_hotelbill",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_planebill", "47150e89000000ac", "er_planebill",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_trainbill", "47150e89000000ac", "er_trainbill",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_vehiclebill", "47150e89000000ac", "er_vehiclebill",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_dept_reimctl", "47150e89000000ac", "er_dept_reimctl",
						unfrozen,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_dept_reimctl", "47150e89000000ac", "er_dept_reimctl",
						frozen,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_reimburseamount", "47150e89000000ac", "er_reimburseamount",
						unfrozen,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_reimburseamount", "47150e89000000ac", "er_reimburseamount",
						frozen,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_planecheckingbill", "47150e89000000ac",
						"er_planecheckingbill", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_planecheckingbill", "47150e89000000ac",
						"er_planecheckingbill", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_hotelcheckingbill", "47150e89000000ac",
						"er_hotelcheckingbill", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_hotelcheckingbill", "47150e89000000ac",
						"er_hotelcheckingbill", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_vehiclecheckingbill", "47150e89000000ac",
						"er_vehiclecheckingbill", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_vehiclecheckingbill", "47150e89000000ac",
						"er_vehiclecheckingbill", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_traincheckingbill", "47150e89000000ac",
						"er_traincheckingbill", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_traincheckingbill", "47150e89000000ac",
						"er_traincheckingbill", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_invoiceorderbill", "47150e89000000ac",
						"er_invoiceorderbill", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_checkingpaybill", "47150e89000000ac", "er_checkingpaybill",
						"804f6478000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_checkingpaybill", "47150e89000000ac", "er_checkingpaybill",
						generatevoucher,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_loanbill_ds", "47150e89000000ac", "er_loanbill_ds",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_reimbursebill_ds", "47150e89000000ac",
						"er_reimbursebill_ds", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_reimburseamount", "47150e89000000ac",
						"er_reimburseamount", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_dept_reimctl", "47150e89000000ac", "er_dept_reimctl",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_rel_expense_fundflow", "47150e89000000ac",
						"er_rel_expense_fundflow", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_rel_expense_fundflow", "47150e89000000ac",
						"er_rel_expense_fundflow", "4730fc9f000003ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_payeer", "47150e89000000ac", "er_payeer", "47156aff000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_payeer", "47150e89000000ac", "er_payeer", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_payeer", "47150e89000000ac", "er_payeer", "47160c2b000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_payeer", "47150e89000000ac", "er_payeer", "4730fc5d000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_payeer", "47150e89000000ac", "er_payeer", "4730fc9f000003ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_payeer", "47150e89000000ac", "er_payeer", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_bd_kdinvoicecloudcfgct", "47150e89000000ac",
						"er_bd_kdinvoicecloudcfgct", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_bd_kdinvoicecloudcfg", "47150e89000000ac",
						"er_bd_kdinvoicecloudcfg", "47156aff000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_bd_kdinvoicecloudcfg", "47150e89000000ac",
						"er_bd_kdinvoicecloudcfg", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_bd_kdinvoicecloudcfg", "47150e89000000ac",
						"er_bd_kdinvoicecloudcfg", "47160c2b000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_bd_kdinvoicecloudcfg", "47150e89000000ac",
						"er_bd_kdinvoicecloudcfg", "4730fc5d000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_bd_kdinvoicecloudcfg", "47150e89000000ac",
						"er_bd_kdinvoicecloudcfg", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_bd_kdinvoicecloudcfg", "47150e89000000ac",
						"er_bd_kdinvoicecloudcfg", "4730fc9f000003ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_trip_vehicle_setting", "47150e89000000ac",
						"er_trip_vehicle_setting", "47156aff000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_trip_vehicle_setting", "47150e89000000ac",
						"er_trip_vehicle_setting", "4715e1f1000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_trip_vehicle_setting", "47150e89000000ac",
						"er_trip_vehicle_setting", "47160c2b000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_trip_vehicle_setting", "47150e89000000ac",
						"er_trip_vehicle_setting", "4730fc5d000000ac",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_employee_loan_repay_fi", "47150e89000000ac",
						"er_employee_loan_repay_fi", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

				new Object[] { "er_invoiceinfo_query", "47150e89000000ac",
						"er_invoiceinfo_query", "4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_dailyvehiclebill", "47150e89000000ac",
						"er_dailyvehiclebill", changedprojectower,
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
				new Object[] { "er_expenseitemedit", "47150e89000000ac", "er_expenseitemedit",
						"4730fc9f000004ae",
						new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },

		});

		// 更新数据库，按照新的实体级权限进行升级
		PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2Neweplist, null);

	}

}
