/*
 * Seeds five mobile quick-launch bill configurations owned by the root organization, then one
 * zh_CN name row for each. Ids for both tables are generated up front so that each name row can
 * point back at its configuration row through ids[n], paired with pkIds[n] as its own key. The
 * configuration batch is written before the name batch.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 新增行政组织快捷发起单据配置,以及快捷发起单据多语言
 */
public class InsertQuickReimConfigUpgradeServiceImpl implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog("InsertQuickReimConfigUpgradeServiceImpl begin");
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		String insertSql = "INSERT INTO T_ER_QUICKREIMCONFIG(" +
				"FID,FNUMBER,FSRCFORMID,FSTATUS,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FCTRLSTRATEGY,FINVOICEPLUGIN,FMENUIMG) " +
				"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		List<Object[]> insertList = new LinkedList<Object[]>();
		// Both arrays have exactly five entries, one per row below; adding a sixth row means
		// raising both counts, otherwise ids[5] throws ArrayIndexOutOfBoundsException.
		long[] ids = DB.genLongIds("T_ER_QUICKREIMCONFIG", 5);	//预生成5条id
		long[] pkIds = DB.genLongIds("T_ER_QUICKREIMCONFIG_L", 5);
		// Epoch seconds times 1000 drops the milliseconds, so 10:15:30.750 is stored as
		// 10:15:30.000; the same value fills both the creation and the modification time.
		Timestamp currentTime = new Timestamp(Instant.now().getEpochSecond() * 1000L);
		// Positions follow the column list: the new id also fills FMASTERID, and rootOrgId fills
		// both the creating and the owning organization.
		insertList.add(new Object[]  {ids[0],
				"fybx001",
				"er_dailyreimbursebill_mob",
				"C","1",
				 currentTime,
				 currentTime,
				ids[0],
				rootOrgId,
				rootOrgId,
				5,
				1446957955382821888L,
				"/icons/mobile/shortcut_entrance/icon_ExpenseReimbursement_104_104.png"
		});
		insertList.add(new Object[]  {ids[1],
				"dgbx001",
				"er_publicreimbursebill_mob",
				"C","1",
				 currentTime,
				 currentTime,
				ids[1],
				rootOrgId,
				rootOrgId,
				5,
				1457100249381232640L,
				"/icons/mobile/shortcut_entrance/rrfy_dgbxd_80_80.png"
		});
		insertList.add(new Object[]  {ids[2],
				"clbxb001",
				"er_tripreim_grid_mb",
				"C","1",
				 currentTime,
				 currentTime,
				ids[2],
				rootOrgId,
				rootOrgId,
				5,
				1457114148189003776L,
				"/icons/mobile/shortcut_entrance/icon_TravelReimbursement_104_104.png"
		});
		insertList.add(new Object[]  {ids[3],
				"jfy001",
				"er_expense_recordbill_mob",
				"C","1",
				 currentTime,
				 currentTime,
				ids[3],
				rootOrgId,
				rootOrgId,
				5,
				1457126817159731200L,
				"/icons/mobile/shortcut_entrance/ygfwy_jfy_160_160.png"
		});
		insertList.add(new Object[]  {ids[4],
				"jcl001",
				"er_trip_recordbill_mob",
				"C","1",
				 currentTime,
				 currentTime,
				ids[4],
				rootOrgId,
				rootOrgId,
				5,
				1457127739067752448L,
				"/icons/mobile/shortcut_entrance/ygfwy_jcl_160_160.png"
		});
		DB.executeBatch(DBRoute.of("er"), insertSql, insertList);

		// Each name row reuses the configuration id as FID and takes its own key from pkIds,
		// matched by index.
		String insertLanguageSql = "INSERT INTO T_ER_QUICKREIMCONFIG_L(FID,FPKID,FLOCALEID,FNAME) " +
				"VALUES (?,?,?,?)";
		List<Object[]> insertLanguageList = new LinkedList<Object[]>();
		// The name text comes from ResManager.loadKDString for the given resource key and is
		// evaluated once, when the upgrade runs.
		insertLanguageList.add(new Object[] {ids[0],
				pkIds[0],
				"zh_CN",
				ResManager.loadKDString("费用报销","InsertQuickReimConfigUpgradeServiceImpl_0","fi-er-mservice",new Object[0])
		});
		insertLanguageList.add(new Object[] {ids[1],
				pkIds[1],
				"zh_CN",
				ResManager.loadKDString("对公报销单","InsertQuickReimConfigUpgradeServiceImpl_1","fi-er-mservice",new Object[0])
		});
		insertLanguageList.add(new Object[] {ids[2],
				pkIds[2],
				"zh_CN",
				ResManager.loadKDString("差旅报销（表）","InsertQuickReimConfigUpgradeServiceImpl_2","fi-er-mservice",new Object[0])
		});
		insertLanguageList.add(new Object[] {ids[3],
				pkIds[3],
				"zh_CN",
				ResManager.loadKDString("记费用","InsertQuickReimConfigUpgradeServiceImpl_3","fi-er-mservice",new Object[0])
		});
		insertLanguageList.add(new Object[] {ids[4],
				pkIds[4],
				"zh_CN",
				ResManager.loadKDString("记差旅","InsertQuickReimConfigUpgradeServiceImpl_4","fi-er-mservice",new Object[0])
		});
		// Runs only after the configuration batch above, so every FID it references has already
		// been inserted.
		DB.executeBatch(DBRoute.of("er"), insertLanguageSql, insertLanguageList);
		return result;
	}
}
