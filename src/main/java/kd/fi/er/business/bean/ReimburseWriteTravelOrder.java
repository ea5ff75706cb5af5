package kd.fi.er.business.bean;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An expense bill written back by the cash module, kept to write its payment status on to the
 * travel orders it reimburses once the whole write-back has succeeded. Two are equal when they
 * name the same bill (entity and id).
 */
public class ReimburseWriteTravelOrder {
    private final DynamicObject bill;
    private final String entityId;
    private final Long id;
    private final String billStatus;

    public ReimburseWriteTravelOrder(DynamicObject bill, String entityId, Long id, String billStatus) {
        this.bill = bill;
        this.entityId = entityId;
        this.id = id;
        this.billStatus = billStatus;
    }

    /** The written-back bill. */
    public DynamicObject getBill() {
        return bill;
    }

    /** The bill's entity number. */
    public String getEntityId() {
        return entityId;
    }

    /**
     * The bill's id; with entityId it is the identity used by equals.
     */
    public Long getId() {
        return id;
    }

    /** The bill's status after the write-back. */
    public String getBillStatus() {
        return billStatus;
    }

    /**
     * Equality ignores bill and billStatus, so a hash set keeps only the first record added for a
     * bill; a later one with another status is treated as a duplicate and dropped.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReimburseWriteTravelOrder)) {
            return false;
        }
        ReimburseWriteTravelOrder other = (ReimburseWriteTravelOrder) o;
        return Objects.equals(entityId, other.entityId) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // Must hash the same fields equals compares, or sets and maps stop finding equal records.
        return Objects.hash(entityId, id);
    }
}
