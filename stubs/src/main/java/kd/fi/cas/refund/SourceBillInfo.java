/*
 * Stand-in for the cash module (stubs/): the upstream (source) bill of a refunded entry: its
 * entity number, its id and the ids of the source entry rows. A plain bean, readable from JSON.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class SourceBillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sourceEntity;
    private Long sourcePk;
    private Collection<Long> sourceEntryPks = new ArrayList<>();

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public Collection<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }

    public void setSourceEntryPks(Collection<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}
