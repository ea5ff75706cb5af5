package kd.fi.er.business.pub;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 上游单据公共工具：rules shared by the lists of expense bills that other modules draw from.
 */
public class PublicUpBillUtil {

    /** Bill status: audited and waiting for payment. */
    public static final String STATUS_WAIT_PAY = "E";
    /** Bill status: partly paid. */
    public static final String STATUS_PART_PAID = "F";

    private PublicUpBillUtil() {
    }

    /**
     * 出纳上拉报销单据过滤：the expense bills a cashier bill may draw from are those still to be paid
     * (status E or F). The map holds the cashier bill's values: "org", its paying org, keeps the
     * bills of that company; "currency" keeps the bills in that currency. Each is an id, a
     * base-data object or a map with "id"; a missing or empty one sets no condition.
     */
    public static QFilter getUpDrawCasBillFilter(Map<?, ?> model) {
        QFilter filter = new QFilter("billstatus", "in", new String[]{STATUS_WAIT_PAY, STATUS_PART_PAID});
        // With a null map, only the status condition applies.
        Long org = model == null ? null : idOf(model.get("org"));
        if (org != null) {
            filter.and(new QFilter("company", "=", org));
        }
        Long currency = model == null ? null : idOf(model.get("currency"));
        if (currency != null) {
            filter.and(new QFilter("currency", "=", currency));
        }
        return filter;
    }

    /** The id a map value names, or null when it names none. */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            // A base-data object contributes its pk, and a map its "id" entry; anything else is
            // used as it is.
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        // Null or blank text sets no condition.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // Text is trimmed and parsed, e.g. " 42 " gives 42; non-numeric text throws
        // NumberFormatException; a fractional Number is truncated.
        long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        // An id of 0 is treated as empty, so it sets no condition.
        return id == 0L ? null : id;
    }
}
