/*
 * Fills the per-locale party-name columns fpartanews and fpartbnews of t_er_contractbill_l from
 * the localized names of the parties that contract bills point to. Party ids from
 * t_er_contractparty rows with fsigncontract '0' or '1' are sorted by party type into supplier,
 * customer and org sets. The localized names for those sets are read on the sys route into one
 * flat list of id, locale and name rows. Each bill's party A and party B ids are matched against
 * that list. Locales the bill already has in t_er_contractbill_l are updated, and the remaining
 * locales are inserted with new keys, both in batches of BATCH_UPDATE_COUNT.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeContractpartnamesImpl implements IUpgradeService {
	/**
	 * Rows per executeBatch call for the final updates and inserts; it is also the starting
	 * capacity of the working collections.
	 */
	private static final int BATCH_UPDATE_COUNT = 5000;
	/** Ids per IN list when the party names are read: some databases take no more than 1000. */
	private static final int IN_LIST_COUNT = 1000;

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setLog("start upgrade UpgradeContractpartnamesImpl>>>>>>>>>>>>>>>>>>>>>>");
		// 准备循环参与方数据。供应商、客户、行政组织、组织
		List<Object[]> partylocalelist = new ArrayList<>(BATCH_UPDATE_COUNT);
		Set<Long> supplierset = new HashSet<>(BATCH_UPDATE_COUNT);
		Set<Long> customerset = new HashSet<>(BATCH_UPDATE_COUNT);
		Set<Long> orgset = new HashSet<>(BATCH_UPDATE_COUNT);
		// The sets remove duplicate ids. A party type other than the four checked below is
		// dropped, so its names never reach partylocalelist.
		DB.query(DBRoute.of("er"), "select distinct(fcontractparty) fcontractparty,fpartytype from  t_er_contractparty  where fsigncontract in ('0','1')", new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					// getLong returns 0 for a SQL NULL, so a null party id is kept as 0.
					Long partyId = resultSet.getLong("fcontractparty");
					String fpartytype = resultSet.getString("fpartytype");
					if ("bd_supplier".equals(fpartytype)) {
						supplierset.add(partyId);
					} else if ("bd_customer".equals(fpartytype)) {
						customerset.add(partyId);
					} else if ("bos_adminorg".equals(fpartytype) || "bos_org".equals(fpartytype)) {
						orgset.add(partyId);
					}
				}
				return null;
			}
		});
		// Each id set is read in IN lists of at most IN_LIST_COUNT ids, one query per list.
		String params = "";
		// Lists.partition yields consecutive sublists of up to IN_LIST_COUNT ids, and an empty set
		// yields none, so no query runs. For example, 2500 supplier ids give queries of 1000, 1000
		// and 500 ids.
		for (List<Long> ids : Lists.partition(new ArrayList<>(supplierset), IN_LIST_COUNT)) {
			params = ids.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
			String supsql = String.format("select fid, flocaleid, fname  from  t_bd_supplier_l where fid in (%s)", params);
			DB.query(DBRoute.of("sys"), supsql, new ResultSetHandler() {
				@Override
				public Object handle(ResultSet resultSet) throws Exception {
					while (resultSet.next()) {
						// Each row holds id, locale id and name. All three party kinds share this
						// list and are told apart only by id.
						partylocalelist.add(new Object[]{resultSet.getLong("fid"), resultSet.getString("flocaleid"), resultSet.getString("fname")});
					}
					return null;
				}
			});
		}
		for (List<Long> ids : Lists.partition(new ArrayList<>(customerset), IN_LIST_COUNT)) {
			params = ids.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
			String cussql = String.format(" select fid, flocaleid, fname  from  t_bd_customer_l where fid  in (%s)", params);
			DB.query(DBRoute.of("sys"), cussql, new ResultSetHandler() {
				@Override
				public Object handle(ResultSet resultSet) throws Exception {
					while (resultSet.next()) {
						partylocalelist.add(new Object[]{resultSet.getLong("fid"), resultSet.getString("flocaleid"), resultSet.getString("fname")});
					}
					return null;
				}
			});
		}
		for (List<Long> ids : Lists.partition(new ArrayList<>(orgset), IN_LIST_COUNT)) {
			params = ids.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
			String orgsql = String.format(" select fid, flocaleid, fname  from  t_org_org_l where fid  in (%s)", params);
			DB.query(DBRoute.of("sys"), orgsql, new ResultSetHandler() {
				@Override
				public Object handle(ResultSet resultSet) throws Exception {
					while (resultSet.next()) {
						partylocalelist.add(new Object[]{resultSet.getLong("fid"), resultSet.getString("flocaleid"), resultSet.getString("fname")});
					}
					return null;
				}
			});
		}


		// Party A comes from the left-joined _s table, so a bill with no _s row reads fpartanew as
		// 0.
		String allcontractbill = "select a.fid,b.fpartanew,a.fpartbnew from  t_er_contractbill a  left join  t_er_contractbill_s b on a.fid =b.fid  where a.fid != 0";
		List<Object[]> listforcontractbill = new ArrayList<>(BATCH_UPDATE_COUNT);
		DB.query(DBRoute.of("er"), allcontractbill, new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					Long fid = resultSet.getLong("fid");
					Long fpartanew = resultSet.getLong("fpartanew");
					Long fpartbnew = resultSet.getLong("fpartbnew");
					listforcontractbill.add(new Object[]{fid, fpartanew, fpartbnew});
				}
				return null;
			}
		});

		// With no bills there is nothing to update or insert, so the method returns before it
		// reads the locale rows.
		if (listforcontractbill.size() == 0) {
			result.setLog("listforcontractbill.size ==0 ,finish UpgradeContractpartnamesImpl>>>>>>>>>>>>>>>>>");
			return result;
		}

		// Maps bill id to rows of {side, party id, locale, name, mark}. Side 1 is party A and side
		// 2 is party B. The mark starts as "" and becomes "update" once the row feeds an update,
		// which hides it from the insert pass.
		Map<Long, List> mapforcontractbill = new HashMap<>(BATCH_UPDATE_COUNT);
		Long partaid = 0L;
		Long partbid = 0L;
		List<Object[]> partlocallist;
		Long objid = 0L;
		// 合同单循环
		for (int i = 0; i < listforcontractbill.size(); i++) {
			partaid = (Long) listforcontractbill.get(i)[1];
			partbid = (Long) listforcontractbill.get(i)[2];
			partlocallist = new ArrayList<>(5);
			// 匹配参与方
			for (int j = 0; j < partylocalelist.size(); j++) {
				objid = (Long) partylocalelist.get(j)[0];
				if (partaid.equals(objid)) {
					partlocallist.add(new Object[]{1, objid, partylocalelist.get(j)[1], partylocalelist.get(j)[2], ""});
				}
				if (partbid.equals(objid)) {
					partlocallist.add(new Object[]{2, objid, partylocalelist.get(j)[1], partylocalelist.get(j)[2], ""});
				}
			}
			// 合同id-PARTNAMES
			mapforcontractbill.put((Long) listforcontractbill.get(i)[0], partlocallist);
		}

		String contractlansql = "select fpkid,fid , flocaleid from t_er_contractbill_l";
		List<Object[]> listforcontractlan = new ArrayList<>(listforcontractbill.size());
		DB.query(DBRoute.of("er"), contractlansql, new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					Long fid = resultSet.getLong("fid");
					String fpkid = resultSet.getString("fpkid");
					String flocaleid = resultSet.getString("flocaleid");
					listforcontractlan.add(new Object[]{fpkid, fid, flocaleid, fid + flocaleid});
				}
				return null;
			}
		});


		List<Object[]> listforupdatebill = new ArrayList<>(listforcontractbill.size());
		List<Object[]> listforinsertbill = new ArrayList<>(listforcontractbill.size());
		// Insert keys are drawn in blocks sized to the existing locale row count plus 10, and the
		// insert loop refreshes the block when it runs out.
		String[] fpkIds = DB.genStringIds("t_er_contractbill_l", listforcontractlan.size() + 10);
		int idindex = 0;
		for (int i = 0; i < listforcontractlan.size(); i++) {
			Long lanfid = (Long) listforcontractlan.get(i)[1];
			String lanlocaleid = (String) listforcontractlan.get(i)[2];
			List<Object[]> listlang = mapforcontractbill.get(lanfid);
			// Locale rows whose bill matched no party names are left unchanged.
			if (listlang == null || listlang.size() == 0) {
				continue;
			}
			Object[] updateobj = new Object[4];
			// The bill's name rows are grouped by locale, and only the group equal to this row's
			// locale gives an update. Example: a bill with names in locales x and y and a locale
			// row only for x gets an update for x, and y is left for insertion.
			Map<String, List<Object[]>> maplang = listlang.stream().collect(Collectors.groupingBy(e -> e[2].toString()));
			for (Map.Entry<String, List<Object[]>> entry : maplang.entrySet()) {
				String key = entry.getKey();
				List<Object[]> valuelist = entry.getValue();
				if (key.equals(lanlocaleid)) {
					for (int j = 0; j < valuelist.size(); j++) {
						Object[] valueObj = valuelist.get(j);
						if ((int) valueObj[0] == 1) {
							updateobj[0] = valueObj[3];
							valueObj[4] = "update";
						} else {
							updateobj[1] = valueObj[3];
							valueObj[4] = "update";
						}
					}
					updateobj[2] = lanfid;
					updateobj[3] = key;
					// A side with no name in this locale is written as a single space rather than
					// null.
					if (updateobj[0] == null) {
						updateobj[0] = " ";
					}
					if (updateobj[1] == null) {
						updateobj[1] = " ";
					}
					// The order of updateobj matches the parameters of updateSql: A name, B name,
					// fid, locale.
					listforupdatebill.add(updateobj);
				}
			}
		}


		for (Map.Entry<Long, List> entry : mapforcontractbill.entrySet()) {
			Long fid = entry.getKey();
			List<Object[]> listlang = entry.getValue();
			// Only rows not marked "update" are grouped, so each locale a bill lacks becomes one
			// insert row.
			Map<String, List<Object[]>> maplang = listlang.stream().filter(v -> !"update".equals(v[4])).collect(Collectors.groupingBy(e -> e[2].toString()));
			if (listlang == null || listlang.size() == 0) {
				continue;
			}
			for (Map.Entry<String, List<Object[]>> entrys : maplang.entrySet()) {
				Object[] insertObj = new Object[5];
				String key = entrys.getKey();
				List<Object[]> valuelist = entrys.getValue();
				// The order of insertObj matches the parameters of insertsql: key, fid, locale, A
				// name, B name.
				insertObj[0] = fpkIds[idindex];
				insertObj[1] = fid;
				for (int i = 0; i < valuelist.size(); i++) {
					Object[] valueObj = valuelist.get(i);
					String flocaleid = (String) valueObj[2];
					insertObj[2] = flocaleid;
					if ((int) valueObj[0] == 1) {
						// A null name and a side that is absent both become a single space.
						insertObj[3] = valueObj[3] == null ? " " : valueObj[3];
					} else {
						insertObj[4] = valueObj[3] == null ? " " : valueObj[3];
					}
					if (insertObj[3] == null) {
						insertObj[3] = " ";
					}
					if (insertObj[4] == null) {
						insertObj[4] = " ";
					}
				}
				// 主键用尽时重新申请一批
				if (idindex == fpkIds.length - 1) {
					fpkIds = DB.genStringIds("t_er_contractbill_l", listforcontractlan.size() + 10);
					idindex = 0;
				}
				idindex++;
				listforinsertbill.add(insertObj);
			}
		}

		// Updates run before inserts. Both reuse updateListau as the batch buffer, which is
		// flushed each time it reaches BATCH_UPDATE_COUNT and once more for the remainder. For
		// example, 12000 updates go in batches of 5000, 5000 and 2000.
		String updateSql = "update t_er_contractbill_l  set  fpartanews=?,fpartbnews =? where  fid =? and  flocaleid= ?";
		List<Object[]> updateListau = new ArrayList<>(1);
		for (int i = 0; i < listforupdatebill.size(); i++) {
			updateListau.add(listforupdatebill.get(i));
			if (updateListau.size() >= BATCH_UPDATE_COUNT) {
				DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
				result.setLog("update  UpgradeContractpartnamesImpl5000 record...");
				updateListau.clear();
			}
		}
		if (!updateListau.isEmpty()) {
			DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
		}
		// The final update flush leaves its rows in the buffer, so clearing it keeps them from
		// being sent with the insert SQL.
		updateListau.clear();
		String insertsql = "INSERT INTO t_er_contractbill_l (fpkid, fid, flocaleid,fpartanews,fpartbnews ) VALUES(?,?,?,?,?)";
		for (int i = 0; i < listforinsertbill.size(); i++) {
			updateListau.add(listforinsertbill.get(i));
			if (updateListau.size() >= BATCH_UPDATE_COUNT) {
				DB.executeBatch(DBRoute.of("er"), insertsql, updateListau);
				result.setLog("update  UpgradeContractpartnamesImpl5000 record...");
				updateListau.clear();
			}
		}
		if (!updateListau.isEmpty()) {
			DB.executeBatch(DBRoute.of("er"), insertsql, updateListau);
		}
		result.setLog("finish UpgradeContractpartnamesImpl>>>>>>>>>>>>>>>>>>>>>>>>");
		return result;
	}
}
