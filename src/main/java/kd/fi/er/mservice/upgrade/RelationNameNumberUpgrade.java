/*
 * Rebuilds the zh_CN display name and the fnumber code of every expense-item/tax-class relation in
 * t_er_rel_exp_ratetype. It reads each relation joined to its goods-name mapping rows, then
 * fetches the zh_CN names of the referenced rate types, expense items and trip items in three
 * batched IN queries. Rows are grouped by fid into one RelationName, which gathers the goods names
 * and formats the name and number. Existing localized rows for those fids are deleted before the
 * new names are batch-inserted and the numbers batch-updated, so the delete must stay ahead of the
 * insert.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

/**
 * 关联发票类型、差旅项目、费用项目的名称和编码历史数据升级处理
 */
public class RelationNameNumberUpgrade implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog(ResManager.loadKDString("升级开始：更新name和number字段映射关系。","RelationNameNumberUpgrade_0","fi-er-mservice",new Object[0]));
       
        // Holds one entry per joined row, not per relation, so a fid repeats once for each
        // goods-name mapping it has.
        List<Relation> relationList = Lists.newArrayList();
        // The left join keeps relations that have no mapping rows: such a relation yields one row
        // whose b columns are NULL.
        String selectStr = "select a.fid, a.fbilltype, a.ftripitemid, a.fexpenseitemid, b.fgoodnames, b.fmappingtype, a.finvoicetype, a.fratetypeid"
                + " from t_er_rel_exp_ratetype a left join t_er_namerflitem b on a.fid = b.fid";
        DB.query(DBRoute.of("er"), selectStr, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    String fgoodnames = resultSet.getString("fgoodnames");
                    // NULL or blank goods names become "" so that goodsName() later maps them to
                    // the single-space placeholder.
                    if (StringUtils.isBlank(fgoodnames)) {
                        fgoodnames = "";
                    }
                    // JDBC getLong returns 0 for SQL NULL, so a relation without a trip item,
                    // expense item or rate type carries id 0 into the lookups below.
                    Relation relation = new Relation(resultSet.getLong("fid"), resultSet.getString("fbilltype"),
                            resultSet.getLong("ftripitemid"), resultSet.getLong("fexpenseitemid"), fgoodnames,
                            resultSet.getString("fmappingtype"), resultSet.getString("finvoicetype"),
                            resultSet.getLong("fratetypeid"));
                    relationList.add(relation);
                }
                return null;
            }
        });


        // The set removes repeated ids before they go into the IN list; id 0 from NULL columns is
        // included and simply finds no name.
        Set<Long> rateTypeSet = relationList.stream().map(bo -> bo.fratetypeid).collect(Collectors.toSet());
        Map<Long, String> rateTypeMap = Maps.newHashMapWithExpectedSize(rateTypeSet.size());
        String selectRateType = "select fid,fname from  t_er_taxclasscode_l where flocaleid = 'zh_CN' and fid in (%s)";
        String typeids = rateTypeSet.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
        // The joined id string is empty only when no relations were read; skipping the query then
        // avoids sending an empty IN list.
        if (StringUtils.isNotBlank(typeids)) {
            selectRateType = String.format(selectRateType, typeids);
            // Rate-type and expense-item names come from the "sys" route, while trip-item names
            // come from the "er" route.
            DB.query(DBRoute.of("sys"), selectRateType, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        rateTypeMap.put(resultSet.getLong("fid"), resultSet.getString("fname"));
                    }
                    return null;
                }
            });
        }

        Set<Long> expenseItemSet = relationList.stream().map(bo -> bo.fexpenseitemid).collect(Collectors.toSet());
        Map<Long, String> expenseItemMap = Maps.newHashMapWithExpectedSize(expenseItemSet.size());
        String selectExpenseItem = "select fid,fname from  t_er_expenseitem_l where flocaleid = 'zh_CN' and fid in (%s)";
        String expenseids = expenseItemSet.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(expenseids)) {
            selectExpenseItem = String.format(selectExpenseItem, expenseids);
            DB.query(DBRoute.of("sys"), selectExpenseItem, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        expenseItemMap.put(resultSet.getLong("fid"), resultSet.getString("fname"));
                    }
                    return null;
                }
            });
        }

        Set<Long> tripItemSet = relationList.stream().map(bo -> bo.ftripitemid).collect(Collectors.toSet());
        Map<Long, String> tripItemMap = Maps.newHashMapWithExpectedSize(tripItemSet.size());
        String selectTripItem = "select fid,fname from  t_er_tripexpenseitem_l where flocaleid = 'zh_CN' and fid in (%s)";
        String tripids = tripItemSet.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(tripids)) {
            selectTripItem = String.format(selectTripItem, tripids);
            DB.query(DBRoute.of("er"), selectTripItem, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        tripItemMap.put(resultSet.getLong("fid"), resultSet.getString("fname"));
                    }
                    return null;
                }
            });
        }

        // Keyed by relation fid: the first row of a fid builds the RelationName, and every row of
        // that fid adds its goods name.
        Map<Long, RelationName> resultMap = Maps.newHashMap();
        for (Relation relation : relationList) {
            RelationName value = resultMap.get(relation.fid);
            // Names are taken from the first row only; they come from table a and repeat across
            // the joined rows of the same fid.
            if (value == null) {
                String tripitemName = tripItemMap.get(relation.ftripitemid);
                if (StringUtils.isBlank(tripitemName)) {
                    // A missing name becomes a single space, which StringUtils.isNotBlank treats
                    // as blank, so RelationName.toString leaves that part out.
                    tripitemName = " ";
                }
                String expenseItemName = expenseItemMap.get(relation.fexpenseitemid);
                if (StringUtils.isBlank(expenseItemName)) {
                    expenseItemName = " ";
                }
                String rateTypeName = rateTypeMap.get(relation.fratetypeid);
                if (StringUtils.isBlank(rateTypeName)) {
                    rateTypeName = " ";
                }
                String invoicetype = relation.finvoicetype;
                if (StringUtils.isBlank(invoicetype)) {
                    // A blank invoice type falls back to "0" before the InvoiceTypeEnum lookup;
                    // any value with no enum match becomes the " " placeholder in the constructor.
                    invoicetype = "0";
                }

                value = new RelationName(relation.fbilltype, relation.fid, tripitemName, expenseItemName, invoicetype,
                        rateTypeName);
                resultMap.put(relation.fid, value);
            }
            // goodsNames is a set, so identical goods strings for the same fid collapse into one
            // entry; a row without goods adds " ".
            value.goodsNames.add(relation.goodsName());
        }

        // Removes every locale's rows for these fids, while only a zh_CN row is inserted back
        // below.
        String deleteSql = "delete from t_er_rel_exp_ratetype_l where fid in (%s)";
        String deleteids = resultMap.keySet().stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
        deleteSql = String.format(deleteSql, deleteids);
        if (!StringUtils.isBlank(deleteids)) {
            DB.execute(DBRoute.of("er"), deleteSql);
        }

        String insetSql = "insert into t_er_rel_exp_ratetype_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
        String updateSql = "update t_er_rel_exp_ratetype set fnumber = ? where fid = ?";

        List<Object[]> insList = new LinkedList<>();
        List<Object[]> updList = new LinkedList<>();
        int i = 0;
        ORM orm = ORM.create();
        // One generated primary key per fid, consumed in map iteration order through the counter
        // i.
        String[] ids = orm.genStringIds("er_rel_expense_ratetype", resultMap.size());
        for (Map.Entry<Long, RelationName> entry : resultMap.entrySet()) {
            Long key = entry.getKey();
            RelationName value = entry.getValue();

            // The stored name is RelationName.toString(), already cut to at most 80 characters.
            insList.add(new Object[] { ids[i++], key, "zh_CN", value.toString() });
            // The number is derived only from the fid and the bill type; see getNumber for the
            // format.
            updList.add(new Object[] { value.getNumber(), key });

            result.setLog("RelationName : " + value.getNumber() + " , " + value);
        }

        // Both batches are skipped when resultMap is empty, i.e. when t_er_rel_exp_ratetype has no
        // rows.
        if (!insList.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), insetSql, insList);
        }

        if (!updList.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updList);
        }

        return result;
    }

    /**
     * One joined row: relation columns from t_er_rel_exp_ratetype plus one goods-name mapping, if
     * any.
     */
    private static class Relation {
        private Long fid;
        private String fbilltype;
        private Long ftripitemid;
        private Long fexpenseitemid;
        private String fgoodnames;
        private String fmappingtype;
        private String finvoicetype;
        private Long fratetypeid;

        @Override
        public String toString() {
            return "Relation [fid=" + fid + ", fbilltype=" + fbilltype + ", ftripitemid=" + ftripitemid
                    + ", fexpenseitemid=" + fexpenseitemid + ", fgoodnames=" + fgoodnames + ", fmappingtype="
                    + fmappingtype + ", finvoicetype=" + finvoicetype + ", fratetypeid=" + fratetypeid + "]";
        }

        public Relation(Long fid, String fbilltype, Long ftripitemid, Long fexpenseitemid, String fgoodnames,
                String fmappingtype, String finvoicetype, Long fratetypeid) {
            this.fid = fid;
            this.fbilltype = fbilltype;
            this.ftripitemid = ftripitemid;
            this.fexpenseitemid = fexpenseitemid;
            this.fgoodnames = fgoodnames;
            this.fmappingtype = fmappingtype;
            this.finvoicetype = finvoicetype;
            this.fratetypeid = fratetypeid;
        }

        /**
         * Returns the goods name prefixed by a match label: fmappingtype "0" gives the exact-match
         * label, any other value, null included, gives the fuzzy-match label. Blank text or the
         * literal string "null" yields " ". Example: fmappingtype "0" and fgoodnames "A" give the
         * exact-match label followed by "A".
         */
        String goodsName() {
            if (!StringUtils.isBlank(fgoodnames) && !(StringUtils.equals("null", fgoodnames))) {
                String type = StringUtils.equals("0", fmappingtype)
                        ? ResManager.loadKDString("完全匹配：","RelationNameNumberUpgrade_1","fi-er-mservice",new Object[0])
                        : ResManager.loadKDString("模糊匹配：","RelationNameNumberUpgrade_2","fi-er-mservice",new Object[0]);
                return type + fgoodnames;
            }
            return " ";
        }
    }

    /**
     * Per-fid aggregate from which the relation's display name and number are formatted.
     */
    private static class RelationName {
        private String type;
        private String number;
        private String tripitemname;
        private String expenseitemname;
        private String invoicetypename;
        private String ratetypename;
        private Set<String> goodsNames;

        public RelationName(String type, long fid, String tripitemname, String expenseitemname, String finvoicetype,
                String ratetypename) {
            this.type = type;
            // Keeps the fid as lowercase hexadecimal; getNumber pads and upper-cases it.
            this.number = Long.toHexString(fid);
            this.tripitemname = tripitemname;
            this.expenseitemname = expenseitemname;
            // Invoice types unknown to InvoiceTypeEnum get the " " placeholder instead of an enum
            // key.
            if (InvoiceTypeEnum.getByValue(finvoicetype) == null) {
                this.invoicetypename = " ";
            } else {
                this.invoicetypename = InvoiceTypeEnum.getByValue(finvoicetype).getKey();
            }
            this.ratetypename = ratetypename;
            this.goodsNames = Sets.newHashSet();
        }

        private String getGoodsName() {
            // Joined in HashSet iteration order, so the order of goods names does not follow the
            // query order.
            return goodsNames.stream().collect(Collectors.joining(","));
        }

        /**
         * Builds a prefix from type ("1" gives FYXM, "2" gives CLXM, any other value gives none),
         * then "-" and the hex fid left-padded with zeros to 16 characters, upper-cased. Example:
         * type "1" and fid 255 give hex "ff" and so "FYXM-00000000000000FF"; type "3" gives
         * "-00000000000000FF".
         */
        public String getNumber() {
            if (this.number == null) {
                return "";
            }
            StringBuilder sbNumber = new StringBuilder();
            if (StringUtils.equals("1", type)) {
                sbNumber.append("FYXM");
            } else if (StringUtils.equals("2", type)) {
                sbNumber.append("CLXM");
            }
            sbNumber.append("-");

            // Padding writes back into the number field, so later calls find it already 16
            // characters long; a negative fid already has 16 hex digits.
            while (number.length() < 16) {
                number = "0" + number;
            }

            sbNumber.append(number.toUpperCase());
            return sbNumber.toString();
        }

        @Override
        public String toString() {
            // Builds "item-goods", then an invoice-type part and a tax-classification part, in
            // that order, and cuts the result to its first 80 characters.
            StringBuilder result = new StringBuilder();

            // The expense item name takes precedence; the trip item name is used only when the
            // expense name is blank or the " " placeholder.
            if (StringUtils.isNotBlank(expenseitemname)) {
                result.append(expenseitemname);
            } else {
                if (StringUtils.isNotBlank(tripitemname)) {
                    result.append(tripitemname);
                } else {
                    // With neither item name, the result is just "-" and the goods, invoice and
                    // rate parts are dropped.
                    return "-";
                }
            }

            String goodsName = getGoodsName();
            if (StringUtils.isNotBlank(goodsName)) {
                result.append("-");
                result.append(goodsName);
            }

            // Both the " " placeholder and the localized "空" key count as no invoice type and add
            // nothing.
            if (StringUtils.isNotBlank(invoicetypename)
                    && !StringUtils.equals(invoicetypename, ResManager.loadKDString("空","RelationNameNumberUpgrade_3","fi-er-mservice",new Object[0]))) {
                result.append(String.format(ResManager.loadKDString("-发票类型：%s","RelationNameNumberUpgrade_4","fi-er-mservice",new Object[0]), invoicetypename));
            }
            if (StringUtils.isNotBlank(ratetypename)) {
                result.append(String.format(ResManager.loadKDString("-税收分类编码：%s","RelationNameNumberUpgrade_5","fi-er-mservice",new Object[0]), ratetypename));
            }

            // Example: a 100-character name keeps characters 0 to 79; a shorter one is returned
            // whole.
            int index = result.length();
            if (index > 80) {
                index = 80;
            }
            return result.substring(0, index);
        }

    }

}
