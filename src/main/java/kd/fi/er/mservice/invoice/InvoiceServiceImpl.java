/*
 * Copies OCR-recognized invoices stored in bos_invoice onto a bill's invoiceentry collection, one
 * new row per kept invoice, and saves the bill. addInvoiceIntoBill drives the flow:
 * getInvoiceForBos loads the invoices by bill id, queryBill loads the bill, and distinctByCodeNo
 * drops invoices already on the bill by serial number, invoices of type key_11 and invoices with a
 * blank type. Each remaining invoice goes through generateInvoiceEntryBO, which defaults blank
 * values and derives tax rate, remark, route, seat and fees by invoice type.
 * createInvoiceHeadEntry then writes that object onto a new row. All rows are renumbered and the
 * bill is saved once.
 */
package kd.fi.er.mservice.invoice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.model.invoice.Invoice;
import kd.fi.er.common.model.invoice.InvoiceOCRVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.mservice.bill.InvoiceService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * OCR 发票导入到单据中。
 *
 */
public class InvoiceServiceImpl implements InvoiceService {
    /**
     * Placeholders written when OCR yields a blank invoice number or code, so those entry fields
     * are never left blank.
     */
    private static final String DEFAULT_INVOICE_NO = "-";
    private static final String DEFAULT_INVOICE_CODE = "-";

    private static Log logger = LogFactory.getLog(InvoiceServiceImpl.class);

    /**
     * 将 OCR 的发票添加到 billid 对应的单据上，一张发票对应单据上的一条分录。
     *
     * @param entityName 单据 entity number
     * @param billid     单据 id
     */
    @Override
    public void addInvoiceIntoBill(String entityName, String billid) {
        // The message takes the entity name, the bill id and a status text; each log call below
        // fills the third slot with the step reached.
        String fmt = ResManager.loadKDString("导入OCR发票。entityName: %1$s, billid: %2$s, msg: %3$s。",
                "InvoiceServiceImpl_0", "fi-er-mservice");
        logger.info(String.format(fmt, entityName, billid, "调用开始"));
        // fetch invoice from bos

        final long _billid = Long.parseLong(billid);
        // Invoices are fetched by the string id before the bill is loaded. Long.parseLong on the
        // line above throws NumberFormatException for a non-numeric billid, so no query runs in
        // that case.
        List<Invoice> invoices = getInvoiceForBos(billid);
        // With no invoices there is nothing to add, so the bill is neither loaded nor saved.
        if (invoices == null || invoices.size() == 0) {
            logger.info(String.format(fmt, entityName, billid, "查无发票，直接返回"));
            return;
        }

        // Only the id and the listed invoiceentry fields are loaded; a null result means no bill
        // has this id.
        DynamicObject bill = queryBill(entityName, _billid);
        if (bill == null) {
            logger.info(String.format(fmt, entityName, billid, "查无单据，直接返回"));
            return;
        }

        // New rows are appended to this same collection held by the bill, so saving the bill
        // persists them.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("invoiceentry");
        // If every invoice is filtered out, the method returns before saving, so a repeated call
        // for an already imported bill changes nothing.
        invoices = distinctByCodeNo(invoices, bill);
        if (invoices.size() == 0) {
            return;
        }

        // New rows are created from the collection's own type so they carry exactly the properties
        // that the entry declares.
        DynamicObjectType entryType = entries.getDynamicObjectType();
        for (Invoice invoice : invoices) {
            DynamicObject entry = convertToEntry(invoice, entryType);
            entries.add(entry);
        }

        // Every row, old and new, is renumbered 1..n in collection order; for example, 2 existing
        // rows plus 1 new row get seq 1, 2, 3.
        for (int i = 0; i < entries.size(); i++) {
            // 序号
            entries.get(i).set("seq", i + 1);
        }

        // One save persists both the appended rows and the renumbered seq values.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Collects the serialno of each existing row and keeps an invoice only if its serial number is
     * not in that set, its type is not key_11 and its type is not blank. Incoming invoices are
     * compared only with existing rows, not with each other.
     */
    private List<Invoice> distinctByCodeNo(List<Invoice> invoices, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("invoiceentry");
        Set<String> serialnoSet = entries.stream()
                .map(v -> v.getString("serialno")).collect(Collectors.toSet());
        //单据已有的发票，过滤掉
        return invoices.stream()
                .filter(v -> !serialnoSet.contains(v.getSerialNo())
                        && !StringUtils.equals(InvoiceTypeEnum.key_11.getValue(), v.getInvoiceVO().getInvoiceType())
                        && StringUtils.isNotBlank(v.getInvoiceVO().getInvoiceType()))
                .collect(Collectors.toList());
    }

    /**
     * The selected fields cover each field that createInvoiceHeadEntry writes, plus seq and
     * frominvoicecloud; a field added there should also be listed here.
     */
    private DynamicObject queryBill(String entityName, long _billid) {
        String selectFields = "id,"
                + "invoiceentry.seq,"
                + "invoiceentry.invoicetype,"
                + "invoiceentry.invoicecode,"
                + "invoiceentry.invoiceno,"
                + "invoiceentry.invoicedate,"
                + "invoiceentry.totalamount,"
                + "invoiceentry.taxrate_invoice,"
                + "invoiceentry.taxamount_invoice,"
                + "invoiceentry.passengername,"
                + "invoiceentry.buyerorgname,"
                + "invoiceentry.makeoutcompname,"
                + "invoiceentry.count,"
                + "invoiceentry.remark_invoice,"
                + "invoiceentry.frominvoicecloud,"
                + "invoiceentry.serialno,"
                + "invoiceentry.invoiceairportconstfee,"
                + "invoiceentry.alltaxrate,"
                + "invoiceentry.invoicefrom,"
                + "invoiceentry.ismapexpense," + "invoiceentry.invoicefromcity," + "invoiceentry.invoicetocity,"
                + "invoiceentry.istartcity," + "invoiceentry.idestcity," + "invoiceentry.istartprovince,"
                + "invoiceentry.idestprovince," + "invoiceentry.seatgrade," + "invoiceentry.transportnote,"
                + "invoiceentry.invoicenotaxamount," + "invoiceentry.buyertaxno," + "invoiceentry.salertaxno_h,"

                + "invoiceentry.ticketchanges,"
                + "invoiceentry.flighttrainnums"
                ;
        QFilter[] filters = {
                new QFilter("id", "=", _billid)
        };
        // Returns the bill with the listed invoiceentry fields, or null when there is no such bill.
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    /**
     * Creates a detached row of the entry type and fills it from the derived business object; the
     * caller appends it to the collection.
     */
    private DynamicObject convertToEntry(Invoice invoice, DynamicObjectType entryType) {
        DynamicObject entry = (DynamicObject) entryType.createInstance();

        InvoiceEntryBO invoiceEntryBO = generateInvoiceEntryBO(invoice);

        createInvoiceHeadEntry(invoiceEntryBO,entry);
        return entry;
    }

    /**
     * Loads every bos_invoice record whose billid equals the given string, with its header fields
     * and two key/value entry collections. Each record is wrapped in an Invoice; an empty result
     * gives an empty list.
     */
    private List<Invoice> getInvoiceForBos(String billid) {
        String selectFields = "invoicedate,billid,invoicecode,invoicetype,"
                + "invoiceno,entrykeyvalue.invoicekey,entrykeyvalue.invoicevalue,"
                + "entryentity.invoiceentrykey,entryentity.invoiceentryvalue";

        QFilter[] filters = {
                new QFilter("billid", "=", billid)
        };

        DynamicObject[] col = BusinessDataServiceHelper.load("bos_invoice", selectFields, filters);
        List<Invoice> invocies = Lists.newArrayListWithExpectedSize(col.length);
        for (DynamicObject invoiceObj : col) {
            Invoice invocie = new Invoice(invoiceObj);
            invocies.add(invocie);
        }
        return invocies;
    }

    private void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, DynamicObject entry) {
        entry.set("invoicetype", invoiceEntryBO.getInvoiceType());
        entry.set("invoicecode", invoiceEntryBO.getInvoiceCode());
        entry.set("invoiceno", invoiceEntryBO.getInvoiceNo());
        entry.set("invoicedate", invoiceEntryBO.getInvoiceDate());
        entry.set("totalamount", invoiceEntryBO.getTotalAmount());
        // generateInvoiceEntryBO always sets a fractional rate, so it is never null here; scaling
        // gives a percentage, e.g. 0.130 becomes 13.000.
        entry.set("taxrate_invoice", invoiceEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)));
        // 税额从发票取值
        entry.set("taxamount_invoice", invoiceEntryBO.getTaxAmount());
        entry.set("passengername", invoiceEntryBO.getPassengerName());
        entry.set("buyerorgname", invoiceEntryBO.getBuyerOrgName());
        entry.set("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName());
        // Each row stands for exactly one invoice.
        entry.set("count", 1);

        // Remarks longer than 1024 characters are cut to 1021 characters plus "...", so the stored
        // value never exceeds 1024.
        String remarkInvoice = StringUtils.abbreviate(invoiceEntryBO.getRemark_Invoice(), 1024);
        entry.set("remark_invoice", remarkInvoice);
        entry.set("serialno", invoiceEntryBO.getSerialNo());
        entry.set("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee());
        entry.set("alltaxrate", invoiceEntryBO.getAllTaxRate());
        // Tags the row as coming from OCR import.
        entry.set("invoicefrom", InvoiceFrom.ORC.getValue());
        entry.set("ismapexpense", "0");

        // null 说明发票实体的字段结构发生调整
        if (entry.getDynamicObjectType().getProperty("invoicefromcity") != null) {
            entry.set("invoicefromcity", invoiceEntryBO.getFrom());
        }
        if (entry.getDynamicObjectType().getProperty("invoicetocity") != null) {
            entry.set("invoicetocity", invoiceEntryBO.getTo());
        }
        if (entry.getDynamicObjectType().getProperty("istartcity") != null) {
            entry.set("istartcity", invoiceEntryBO.getStartCity());
        }
        // getDestCity returns the empty string that generateInvoiceEntryBO sets after parsing the
        // route, so idestcity is written empty; the parsed destination goes to invoicetocity.
        if (entry.getDynamicObjectType().getProperty("idestcity") != null) {
            entry.set("idestcity", invoiceEntryBO.getDestCity());
        }
        if (entry.getDynamicObjectType().getProperty("istartprovince") != null) {
            entry.set("istartprovince", invoiceEntryBO.getStartProvince());
        }
        if (entry.getDynamicObjectType().getProperty("idestprovince") != null) {
            entry.set("idestprovince", invoiceEntryBO.getDestProvince());
        }
        if (entry.getDynamicObjectType().getProperty("seatgrade") != null) {
            entry.set("seatgrade", invoiceEntryBO.getSeatGrade());
        }
        if (entry.getDynamicObjectType().getProperty("transportnote") != null) {
            entry.set("transportnote", invoiceEntryBO.getTransportNote());
        }
        if (entry.getDynamicObjectType().getProperty("invoicenotaxamount") != null) {
            entry.set("invoicenotaxamount", invoiceEntryBO.getInvoiceNoTaxAmount());
        }
        if (entry.getDynamicObjectType().getProperty("buyertaxno") != null) {
            entry.set("buyertaxno", invoiceEntryBO.getBuyerTaxNo());
        }
        if (entry.getDynamicObjectType().getProperty("salertaxno_h") != null) {
            entry.set("salertaxno_h", invoiceEntryBO.getSalerTaxNo());
        }
        if (entry.getDynamicObjectType().getProperty("ticketchanges") != null) {
            entry.set("ticketchanges", invoiceEntryBO.getTicketChanges());
        }
        if (entry.getDynamicObjectType().getProperty("flighttrainnums") != null) {
            entry.set("flighttrainnums", invoiceEntryBO.getFlightTrainNums());
        }
    }

    private InvoiceEntryBO generateInvoiceEntryBO(Invoice invoice) {
        // Several fields depend on the invoice type: key_10 and key_9 have their own sources for
        // seat, route and flight or train number, key_16 shares key_9's route source, and all
        // other types use generic fields.
        InvoiceOCRVO invoiceVO = invoice.getInvoiceVO();
        InvoiceEntryBO invoiceEntryBO = new InvoiceEntryBO();
        invoiceEntryBO.setInvoiceType(invoiceVO.getInvoiceType());

        invoiceEntryBO.setInvoiceCode(StringUtils.defaultIfBlank(invoiceVO.getInvoiceCode(), DEFAULT_INVOICE_CODE));
        invoiceEntryBO.setInvoiceNo(StringUtils.defaultIfBlank(invoiceVO.getInvoiceNo(), DEFAULT_INVOICE_NO));
        invoiceEntryBO.setInvoiceDate(invoiceVO.getInvoiceDate());

        // Null amounts become zero, so the subtraction and division below never see null.
        invoiceEntryBO.setTotalAmount(ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(), BigDecimal.ZERO));
        invoiceEntryBO.setTaxAmount(ObjectUtils.defaultIfNull(invoiceVO.getTaxAmount(), BigDecimal.ZERO));

        BigDecimal taxRate = BigDecimal.ZERO;
        // Worked example for a generic type: total 113 and tax 13 give base 100, and the rate is
        // 13/100 = 0.130 at scale 3, HALF_EVEN. If the base is within 1e-6 of zero, the rate stays
        // zero.
        BigDecimal excludeTaxAmount = invoiceEntryBO.getTotalAmount().subtract(invoiceEntryBO.getTaxAmount());
        if (excludeTaxAmount.abs().compareTo(BigDecimal.valueOf(1e-6)) > 0) {// 如果小于1e-6 则认为不可以作为除数
            if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())) {
                // For key_10 the base is amount plus fuel surcharge minus tax, and this is checked
                // only after the generic base has passed its own check. For example, amount 1000,
                // fuel 50 and tax 30 give base 1020 and a rate of 30/1020 = 0.029.
                BigDecimal airExcludeTaxAmount = ObjectUtils
                        .defaultIfNull(invoiceVO.getAmount(), BigDecimal.ZERO)
                        .add(ObjectUtils.defaultIfNull(invoiceVO.getFuelSurcharge(), BigDecimal.ZERO))
                        .subtract(invoiceEntryBO.getTaxAmount());
                if (airExcludeTaxAmount.abs().compareTo(BigDecimal.valueOf(1e-6)) > 0) {
                    taxRate = invoiceEntryBO.getTaxAmount().divide(airExcludeTaxAmount, 3,
                            RoundingMode.HALF_EVEN);
                }
            } else {
                taxRate = invoiceEntryBO.getTaxAmount().divide(excludeTaxAmount, 3, RoundingMode.HALF_EVEN);
            }
        }
        // 税率
        invoiceEntryBO.setTaxRate(taxRate);
        // key_10 takes the passenger name from the customer name; other types take it from the
        // passenger name. A blank value becomes "".
        if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())) {
            invoiceEntryBO.setPassengerName(StringUtils.defaultIfBlank(invoiceVO.getCustomerName(), ""));

        } else {
            invoiceEntryBO.setPassengerName(StringUtils.defaultIfBlank(invoiceVO.getPassengerName(), ""));
        }
        invoiceEntryBO.setBuyerOrgName(StringUtils.defaultIfBlank(invoiceVO.getBuyerName(), ""));
        invoiceEntryBO.setMakeOutCompanyName(StringUtils.defaultIfBlank(invoiceVO.getSalerName(), ""));
        invoiceEntryBO.setInvoiceCount(1);
        // The remark is the OCR remark followed by a "; "-led segment for each of get-on time,
        // get-off time and mileage that is present. Only a leading ';' is stripped, so a blank
        // remark with only a mileage keeps a leading space. Both remark setters get the same text,
        // and only getRemark_Invoice is read when the row is written.
        StringBuilder remarkSb = new StringBuilder(StringUtils.defaultIfBlank(invoiceVO.getRemark(), ""));
        if (invoiceVO.getTimeGetOn() != null) {
            remarkSb.append(
                    String.format(ResManager.loadKDString("; 上车时间: %s",
                            "CopyInvoiceVOToInvoiceEntrBOServiceImpl_0", "fi-er-business"), invoiceVO.getTimeGetOn()));
        }
        if (invoiceVO.getTimeGetOff() != null) {
            remarkSb.append(
                    String.format(ResManager.loadKDString("; 下车时间: %s",
                            "CopyInvoiceVOToInvoiceEntrBOServiceImpl_1", "fi-er-business"), invoiceVO.getTimeGetOff()));
        }
        if (invoiceVO.getMileage() != null) {
            remarkSb.append(String.format(ResManager.loadKDString("; 里程: %skm",
                    "CopyInvoiceVOToInvoiceEntrBOServiceImpl_2", "fi-er-business"), invoiceVO.getMileage()));
        }
        // 去掉备注第一个;
        invoiceEntryBO
                .setRemarkInvoice(remarkSb.length() > 0 && remarkSb.charAt(0) == ';' ?
                        remarkSb.substring(1, remarkSb.length()) : remarkSb.toString());
        // 去掉备注第一个;
        invoiceEntryBO
                .setRemark_Invoice(remarkSb.length() > 0 && remarkSb.charAt(0) == ';' ?
                        remarkSb.substring(1, remarkSb.length()) : remarkSb.toString());
        // Rows store this as serialno, which distinctByCodeNo checks on later imports.
        invoiceEntryBO.setSerialNo(StringUtils.defaultIfBlank(invoiceVO.getSerialNo(), ""));

        // 机建费
        // 新的机建费 取 机建费 + 其他税费 + 保险费。
        BigDecimal newAirPortConstruFee = ObjectUtils.defaultIfNull(invoiceVO.getAirportConstructionFee(),
                        BigDecimal.ZERO)
                .add(ObjectUtils.defaultIfNull(invoiceVO.getOtherTotalTaxAmount(), BigDecimal.ZERO))
                .add(ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO));
        // For example, airport fee 50, other tax null and insurance 30 give 80; for key_10 with
        // ticketChanges "2" this is replaced further down.
        invoiceEntryBO.setAirportConstructionFee(ObjectUtils.defaultIfNull(newAirPortConstruFee, BigDecimal.ZERO));

        // defaultIfEmpty keeps whitespace-only tax numbers as they are; only null or empty values
        // become "".
        invoiceEntryBO.setBuyerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getBuyerTaxNo(), ""));
        invoiceEntryBO.setSalerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getSalerTaxNo(), ""));
        setAllTax(invoice, invoiceEntryBO);

        // key_9 reads the seat field, while key_10 and all other types read seatGrade.
        String seatGrade = "";
        if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())) {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
        } else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_9.getValue())) {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeat(), "");
        } else {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
        }
        invoiceEntryBO.setSeatGrade(seatGrade);

        // key_10 uses departure and destination, and key_9 and key_16 use the get-on and get-off
        // stations. Other types parse the trip text, and a trip with no '-' leaves both values
        // empty.
        String from = "";
        String to = "";

        if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())) {
            to = StringUtils.defaultIfBlank(invoiceVO.getDestination(), "");
            from = StringUtils.defaultIfBlank(invoiceVO.getPlaceOfDeparture(), "");
        } else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_9.getValue()) || StringUtils
                .equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_16.getValue())) {
            to = StringUtils.defaultIfBlank(invoiceVO.getStationGetoff(), "");
            from = StringUtils.defaultIfBlank(invoiceVO.getStationGeton(), "");
        } else {
            String trip = invoiceVO.getTrip();
            if (StringUtils.isNotBlank(trip) && trip.indexOf("-") != -1) {
                // Only the first two parts are used, so "A-B-C" gives from A and to B; "A-" gives
                // from A and an empty to, since split keeps the trailing empty part.
                String[] trips = trip.split("-", -1);
                from = trips[0].trim();
                to = trips[1].trim();
            }
        }
        // from feeds both the departure and the start city; to feeds the destination and, briefly,
        // the destination city.
        invoiceEntryBO.setFrom(from);
        invoiceEntryBO.setStartCity(from);
        invoiceEntryBO.setTo(to);
        invoiceEntryBO.setDestCity(to);

        // 航班车次（机票/火车票）
        if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())) {
            // Only key_10 and key_9 set a flight or train number; other types leave it as the
            // object's default.
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(invoiceVO.getFlightNum(), ""));
        } else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_9.getValue())) {
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(invoiceVO.getTrainNum(), ""));
        }

        // These resets override the destination city set above, and the start province is never
        // set in this method. The no-tax amount that follows is total minus tax after the zero
        // defaults, e.g. 113 - 13 = 100, whatever base the key_10 rate used.
        invoiceEntryBO.setDestProvince("");
        invoiceEntryBO.setDestCity("");

        // 发票不含税总金额
        invoiceEntryBO
                .setInvoiceNoTaxAmount(invoiceEntryBO.getTotalAmount().subtract(invoiceEntryBO.getTaxAmount()));


        // transportnote is "1" when the type is among the vehicle invoice types loaded by
        // InvoiceTypeUtils, and "0" otherwise.
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        String invoiceType = invoiceVO.getInvoiceType();
        boolean isTranNote = false;
        if (vehicleInvoiceTypes.contains(invoiceType)) {
            isTranNote = true;
        }
        invoiceEntryBO.setTransportNote(isTranNote ? "1" : "0");

        // For key_10 with ticketChanges "2", the airport fee becomes the other total tax amount
        // alone, without zero-defaulting, and ticketChanges is set to "2"; in every other case
        // ticketChanges is left unset.
        if (StringUtils.equals(InvoiceTypeEnum.key_10.getValue(), invoiceType)) {
            String ticketChanges = invoiceVO.getTicketChanges();
            if (StringUtils.equals("2", ticketChanges)) {
                BigDecimal airportConstructionFee = invoiceVO.getOtherTotalTaxAmount();
                invoiceEntryBO.setAirportConstructionFee(airportConstructionFee);
                invoiceEntryBO.setTicketChanges("2");
            }
        }
        return invoiceEntryBO;
    }

    /**
     * 设置全部税率，优先取发票明细中的税率
     */
    private void setAllTax(Invoice invoice, InvoiceEntryBO invoiceEntryBO) {
        InvoiceOCRVO invoiceVO = invoice.getInvoiceVO();

        Map<String, String> itemMap = invoice.getInvoiceItemMap();
        // A non-blank "taxRate" from the invoice item map is used as given, without scaling.
        if (itemMap != null && StringUtils.isNotBlank(itemMap.get("taxRate"))) {
            invoiceEntryBO.setAllTaxRate(itemMap.get("taxRate"));
        } else {
            // Otherwise the OCR header rate is scaled to a percentage string, e.g. 0.13 times 100
            // gives "13.00"; a null rate gives "".
            BigDecimal taxRateAll = invoiceVO.getTaxRate();
            if (taxRateAll == null) {
                invoiceEntryBO.setAllTaxRate("");
            } else {
                invoiceEntryBO.setAllTaxRate(StringUtils.defaultString(String.valueOf(taxRateAll.multiply(BigDecimal.valueOf(100))), ""));
            }
        }
    }
}
