// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a bill row in the link graph (head table, bill id, entry id).
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    /** The table of the row: links here are between heads, so the head table. */
    public Long getTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId)
            && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, entryId);
    }
}
