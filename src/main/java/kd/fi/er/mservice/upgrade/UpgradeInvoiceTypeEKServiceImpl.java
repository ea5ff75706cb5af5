/*
 * Upgrade step that makes sure every value offered by the invoice type drop-down on the daily and
 * public reimbursement invoice entries also exists as a row in t_er_invoicetype. For each of the
 * two enum entries it walks the bill metadata along the enum's entry path to the invoice type
 * field and reads that field's combo items. filterEkInvoiceType then compares the items with the
 * table's numbers and inserts the missing ones with a zh_CN name. Any exception marks the result
 * as failed and stores the error text instead of propagating.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;


/**
 * 升级：将报销单发票类型下拉项中缺少的类型补充到发票类型表 <br>
 */
public class UpgradeInvoiceTypeEKServiceImpl implements IUpgradeService {

    private static final String serviceKey = "kd.fi.er.mservice.upgrade.UpgradeInvoiceTypeEKServiceImpl";

    public UpgradeInvoiceTypeEKServiceImpl() {
    }

    /**
     * Holds one fnumber read from t_er_invoicetype; only number is filled and compared.
     */
    private static class Item {
        private String number;
        private String name;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            List<MetaDataInvoiceTypeEntryEnum> entryEnums = new ArrayList<MetaDataInvoiceTypeEntryEnum>();
            entryEnums.add(MetaDataInvoiceTypeEntryEnum.DAILYREIMBURSEBILL_INVOICEENTRY);
            entryEnums.add(MetaDataInvoiceTypeEntryEnum.PUBLICREIMBURSEBILL_INVOICEENTRY);
            // filterEkInvoiceType reads the table again on each call, so a type inserted for the
            // daily bill is already present when the public bill is checked and is not inserted a
            // second time.
            for (MetaDataInvoiceTypeEntryEnum entryEnum : entryEnums) {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entryEnum.getBillName());
                String[] entries = entryEnum.getEntries();
                DynamicProperty property = null;
                // While nothing has been found, each name is looked up on the bill type. Once a
                // property is found, later names are looked up in its item type only if it is an
                // EntryProp.
                for (String entry : entries) {
                    if (property == null) {
                        property = dt.getProperty(entry);
                    } else if (property instanceof EntryProp) {
                        property = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(entry);
                    }
                }
                List<ValueMapItem> comboItems = null;
                DynamicProperty invoiceTypeProp = null;
                // With no property resolved from the path, the field is read from the bill type
                // itself; otherwise it is read from the item type of the entry that was found.
                if (property == null) {
                    invoiceTypeProp = dt.getProperty(entryEnum.getFieldName());
                } else {
                    invoiceTypeProp =
                        ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(entryEnum.getFieldName());
                }
                // A missing or non-combo field leaves comboItems null, and the empty check below
                // skips that bill.
                if(invoiceTypeProp instanceof ComboProp){
                    comboItems = ((ComboProp) invoiceTypeProp).getComboItems();
                }
              	if(comboItems==null||comboItems.isEmpty()){
						continue;
					}
                filterEkInvoiceType(comboItems);
            }
        } catch (Exception e) {
        	// The error text is the exception's string form, prefixed with "error:".
        	result.setSuccess(false);
            result.setErrorInfo("error:"+e);
        }
        return result;
    }

    /**
     * Loads every stored invoice type number, keeps the combo items whose value matches none of
     * them, generates ids for those items, and batch-inserts a main row and a zh_CN language row
     * for each one.
     */
    private void filterEkInvoiceType(List<ValueMapItem> comboItems) {

        List<Item> items = new ArrayList<Item>();

        // All numbers are loaded, regardless of status or enable flag, so a disabled type still
        // counts as present.
        DataSet rows = DB.queryDataSet("key", DBRoute.of("er"), "select typ.fnumber from t_er_invoicetype typ");
        for (Row row : rows) {
            String fnumber = row.getString("fnumber");
            Item item = new Item();
            item.setNumber(fnumber);
            items.add(item);
        }
        rows.close();

        List<Object[]> argsMain = new LinkedList<Object[]>();
        List<Object[]> argsLang = new LinkedList<Object[]>();

        List<ValueMapItem> needAddItem = new ArrayList<ValueMapItem>();
        for (ValueMapItem comboItem : comboItems) {

            // allMatch is true when no stored number equals the combo value, and also when the
            // table is empty, in which case every item is added. For example, combo values 1, 2
            // and 3 against stored numbers 1 and 3 leave only 2.
            boolean missing = items.stream().allMatch(item -> {
                return !comboItem.getValue().equals(item.getNumber());
            });
            if (missing//这是缺少的
            ) {
                needAddItem.add(comboItem);
            }
        }

        if (needAddItem.isEmpty()) {
            return;
        }

        // One numeric id for the main table and one string id for the language table per missing
        // item, matched to the item by its position.
        long[] longIds = DB.genLongIds("t_er_invoicetype", needAddItem.size());
        String[] longIds_l = DB.genStringIds("t_er_invoicetype_l", needAddItem.size());

        for (int i = 0; i < needAddItem.size(); i++) {

            ValueMapItem comboItem = needAddItem.get(i);
            long pkId = longIds[i];
            String pkId_l = longIds_l[i];

            String number = comboItem.getValue();
            String name = comboItem.getName().getLocaleValue_zh_CN();
            Timestamp currentTime = Timestamp.from(Instant.now());
            String status = "C";
            String enable = "1";
            String isDefault = "0";
            // The same id goes into FID and FMASTERID, and each new type is stored with status C,
            // enabled and not default, in the column order of the insert below.
            Object[] argMain = new Object[] {pkId, pkId, number, currentTime, currentTime, status, enable, isDefault};
            // The language row refers back to the main row through pkId and carries only the zh_CN
            // name.
            Object[] argLang = new Object[] {pkId, pkId_l, "zh_CN", name};

            argsMain.add(argMain);
            argsLang.add(argLang);
        }

        if (!argsMain.isEmpty()) {
            // The main rows are inserted before their language rows, which reference them by FID.
            DB.executeBatch(DBRoute.of("er"),
                "insert into t_er_invoicetype(FID,FMASTERID,FNUMBER,FCREATETIME,FMODIFYTIME,FSTATUS,FENABLE,FISDEFAULT) values (?,?,?,?,?,?,?,?);",
                argsMain);
        }

        if (!argsLang.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), "insert into t_er_invoicetype_l(FID,FPKID,FLOCALEID,FNAME) values(?,?,?,?);",
                argsLang);
        }
    }
}
