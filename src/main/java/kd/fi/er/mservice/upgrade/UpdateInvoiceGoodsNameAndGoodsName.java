/*
 * Copies the item-level goods names and tax classification names onto their invoice header rows,
 * for four header/item table pairs in turn. For each pair, updateInfo pages through the item table
 * 5000 rows at a time, ordered by header entry id. updateInvoiceInfo groups each page's rows by
 * header using ResultHandle and looks up names for new merge codes through setCodeName. It then
 * batch-updates the header table. The codeName and notInTableCodeName caches are shared by all
 * four pairs, while the carry-over fields link consecutive pages of one pair.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

public class UpdateInvoiceGoodsNameAndGoodsName implements IUpgradeService {

    /**
     * Number of item rows read per page; getPageSql always asks for exactly this many.
     */
    private static final int INDEX_COUNT = 5000;
    /**
     * Cache from merge code to its zh_CN tax class name, filled by setCodeName and never cleared,
     * so later table pairs reuse earlier lookups.
     */
    private Map<String, String> codeName = Maps.newHashMap();
    /**
     * Codes already queried that had no matching row, kept so later pages do not query them again.
     */
    private Set<String> notInTableCodeName = Sets.newHashSet();
    /**
     * The header entry id of the previous page's last row and that header's items so far. A header
     * whose items run over into the next page gets them joined to that page's.
     */
    private Long lastInvoiceEntryId;
    private List<ItemInfo> lastItemInfo;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("数据升级已开始。", "UpdateInvoiceGoodsNameAndGoodsName_0", "fi-er-mservice", new Object[0]));
        Long start = System.currentTimeMillis();
        // Each call returns the number of update rows built for that pair; each logged time is the
        // milliseconds since the previous checkpoint.
        int count = updateInfo("t_er_invoiceinfo", "t_er_invoiceitem");
        Long invoiceInfoEnd = System.currentTimeMillis();
        result.setLog(ResManager.loadKDString("upgrade t_er_invoiceinfo, data：" + count + "，cost time：" + (invoiceInfoEnd - start), "UpdateInvoiceGoodsNameAndGoodsName_0", "fi-er-mservice", new Object[0]));

        count = updateInfo("t_er_pubreiminvoiceinfo", "t_er_pubreiminvoiceitem");
        Long pubInvoiceInfoEnd = System.currentTimeMillis();
        result.setLog(ResManager.loadKDString("upgrade t_er_pubreiminvoiceinfo, data：" + count + "，cost time：" + (pubInvoiceInfoEnd - invoiceInfoEnd), "UpdateInvoiceGoodsNameAndGoodsName_0", "fi-er-mservice", new Object[0]));

        count = updateInfo("t_er_invoicepoolinfo", "t_er_invoicepoolitem");
        Long expensePollInvoiceInfoEnd = System.currentTimeMillis();
        result.setLog(ResManager.loadKDString("upgrade t_er_invoicepoolinfo, data：" + count + "，cost time：" + (expensePollInvoiceInfoEnd - pubInvoiceInfoEnd), "UpdateInvoiceGoodsNameAndGoodsName_0", "fi-er-mservice", new Object[0]));

        count = updateInfo("t_er_invoiceinfocp", "t_er_invoiceitemcp");
        Long checkInvoiceInfoEnd = System.currentTimeMillis();
        result.setLog(ResManager.loadKDString("upgrade t_er_invoiceinfocp, data：" + count + "，cost time：" + (checkInvoiceInfoEnd - expensePollInvoiceInfoEnd), "UpdateInvoiceGoodsNameAndGoodsName_0", "fi-er-mservice", new Object[0]));

        result.setLog(ResManager.loadKDString("数据升级成功。", "UpdateInvoiceGoodsNameAndGoodsName_1", "fi-er-mservice", new Object[0]));
        return result;
    }

    private int updateInfo(String infoTable, String itemTable) {
        String invoiceInfoSelectClumn = "finvoiceheadentryid,fgoodsname,fgoodscode";
        int index = 1;
        int count = 0;
        // Resets the carry-over so a header from the previous table pair is never merged into this
        // one; ids read with getLong are never null, so a null key matches no page.
        lastInvoiceEntryId = null;
        // process page by page until a page returns no rows
        while (true) {
            List<Object[]> args = updateInvoiceInfo(invoiceInfoSelectClumn, infoTable, itemTable, index);
            if (args != null) {
                // Counts update rows, so a header whose items span two pages is counted once on
                // each page.
                count += args.size();
                index++;
                continue;
            }
            break;
        }
        return count;
    }

    /**
     * Builds a paged query with "top count, offset" syntax. For index 2 this is top 5000 starting
     * at 5000. Rows whose finvoiceheadentryid is 0 are excluded. Rows are ordered by header entry id
     * and item id, so each page follows on from the last and a header's items stand together.
     */
    private String getPageSql(String selectClumn, String table, int index) {
        // For index 3: start 10000, end 15000, count 5000.
        int startIndex = (index - 1) * INDEX_COUNT;
        int endIndex = index * INDEX_COUNT;
        int count = endIndex - startIndex;
        String format = "SELECT top %s, %s  %s FROM %s t1 where finvoiceheadentryid != 0 order by finvoiceheadentryid, fentryid";
        return String.format(format, count, startIndex, selectClumn, table);
    }

    private List<Object[]> updateInvoiceInfo(String invoiceInfoSelectClumn, String infoTable, String tableName, int index) {
        String updateSql = "update " + infoTable + " set finvoicegoodsname = ?, finvoicealltaxcode = ? where fentryid = ?";
        String invoiceInfosql = getPageSql(invoiceInfoSelectClumn, tableName, index);
        ResultHandle resultHandle = new ResultHandle();
        DB.query(DBRoute.of("er"), invoiceInfosql, resultHandle);
        List<Object[]> args = new LinkedList<>();
        Map<Long, List<ItemInfo>> invoiceItemInfo = resultHandle.getInvoiceItemInfo();
        // An empty page is the only thing that ends paging.
        if (invoiceItemInfo.isEmpty()) {
            return null;
        }
        // The previous page already updated this header with its partial items; prepending them
        // here lets this page's update overwrite it with the full list. lastItemInfo is the
        // previous page's list object, which may already hold merged items, so a header spanning
        // three pages still collects all of them.
        List<ItemInfo> laterItemInfo = invoiceItemInfo.get(lastInvoiceEntryId);
        if (laterItemInfo != null) {
            laterItemInfo.addAll(0, lastItemInfo);
        }
        lastInvoiceEntryId = resultHandle.getLastInvoiceEntryId();
        lastItemInfo = invoiceItemInfo.get(lastInvoiceEntryId);
        // Only codes neither cached nor known to be missing are looked up, so a code that was
        // found or missing is not queried again.
        Set<String> mergeCodeSet = invoiceItemInfo.values().stream()
                .flatMap(v -> v.stream().map(a -> a.goodscode).filter(a -> codeName.get(a) == null && !notInTableCodeName.contains(a)))
                .collect(Collectors.toSet());
        if (!mergeCodeSet.isEmpty()) {
            setCodeName(mergeCodeSet);
        }
        for (Map.Entry<Long, List<ItemInfo>> entry : invoiceItemInfo.entrySet()) {
            Long invoiceEntryId = entry.getKey();
            List<ItemInfo> itemInfoList = entry.getValue();
            // Blank names are dropped and the rest are joined with a full-width comma, e.g. "A",
            // null, "B" gives "A，B".
            String goodsName = itemInfoList.stream().map(v -> v.goodsName).filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.joining("，"));
            // An empty result becomes a single space; otherwise the value is capped at 255
            // characters, e.g. a 300-character join keeps its first 255.
            goodsName = StringUtils.isBlank(goodsName) ? " " : goodsName.length() < 255 ? goodsName : goodsName.substring(0, 255);
            // Codes with no cached name are dropped, so this column receives tax class names
            // rather than the raw codes.
            String goodsCode = itemInfoList.stream().map(v -> v.goodscode).filter(v -> StringUtils.isNotBlank(v) && codeName.get(v) != null).map(v -> codeName.get(v)).collect(Collectors.joining("，"));
            goodsCode = StringUtils.isBlank(goodsCode) ? " " : goodsCode.length() < 255 ? goodsCode : goodsCode.substring(0, 255);
            // A single space counts as blank, so a header with nothing in either value gets no
            // update row and keeps its old values.
            if (StringUtils.isNotBlank(goodsName) || StringUtils.isNotBlank(goodsCode)) {
                args.add(new Object[]{goodsName, goodsCode, invoiceEntryId});
            }
        }
        if (args != null && !args.isEmpty()) {
            // One batch update per page on the er route, keyed by header fentryid.
            DB.executeBatch(DBRoute.of("er"), updateSql, args);
        }
        // Returns a list, possibly empty, rather than null, so a page whose headers were all
        // skipped still lets paging move on.
        return args;
    }

    private void setCodeName(Set<String> mergeCodeSet) {
        String selectCodeSql = "select a.fmergecode,b.fname from t_er_taxclasscode a LEFT join t_er_taxclasscode_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and a.fmergecode in (%s)";
        // Single quotes in each code are doubled, and each code is quoted and comma-joined for the
        // IN list, e.g. {a'b, c} gives 'a''b','c'.
        String param = "'" + StringUtils.join(mergeCodeSet.stream().map(code -> StringUtils.replace(code, "'", "''")).collect(Collectors.toList()), "','") + "'";
        selectCodeSql = String.format(selectCodeSql, param);
        DB.query(DBRoute.of("sys"), selectCodeSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    // Later rows with the same merge code overwrite earlier ones in the cache.
                    codeName.put(resultSet.getString("fmergecode"), resultSet.getString("fname"));
                }
                return null;
            }
        });
        // Requested codes minus every cached key leaves the codes with no name row.
        notInTableCodeName.addAll(mergeCodeSet);
        notInTableCodeName.removeAll(codeName.keySet());
    }


    /**
     * Collects one page of item rows into a map keyed by header entry id, keeping the rows in
     * result-set order, and the header entry id of the last row. The map is rebuilt on each
     * handle call and is empty when the page has no rows.
     */
    public static class ResultHandle implements ResultSetHandler {
        private Map<Long, List<ItemInfo>> invoiceItemInfo;
        private Long lastInvoiceEntryId;

        @Override
        public Object handle(ResultSet resultSet) throws Exception {
            // A fresh HashMap on each call, so headers come out in hash order rather than id
            // order, while each list keeps row order.
            invoiceItemInfo = Maps.newHashMap();
            while (resultSet.next()) {
                Long invoiceEntryId = resultSet.getLong("finvoiceheadentryid");
                String goodsName = resultSet.getString("fgoodsname");
                String goodscode = resultSet.getString("fgoodscode");
                ItemInfo info = new ItemInfo(goodsName, goodscode);
                List<ItemInfo> itemInfo = invoiceItemInfo.get(invoiceEntryId);
                if (itemInfo == null) {
                    itemInfo = Lists.newArrayList();
                    invoiceItemInfo.put(invoiceEntryId, itemInfo);
                }
                itemInfo.add(info);
                // With the query's ordering, this ends as the highest header id on the page, which
                // is the only header whose items can continue on the next page.
                lastInvoiceEntryId = invoiceEntryId;
            }
            return null;
        }

        public Map<Long, List<ItemInfo>> getInvoiceItemInfo() {
            return invoiceItemInfo;
        }

        public Long getLastInvoiceEntryId() {
            return lastInvoiceEntryId;
        }
    }

    /**
     * One item row's goods name and merge code as read, either of which may be null.
     */
    public static class ItemInfo {
        String goodsName;
        String goodscode;

        public ItemInfo(String goodsName, String goodscode) {
            this.goodsName = goodsName;
            this.goodscode = goodscode;
        }
    }
}
