// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the table of an entity (head or entry), under a fixed id.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;
    private String entityNumber;

    public TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
