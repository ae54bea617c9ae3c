// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the row (a bill, or a row of it) an expression is evaluated against.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private DynamicObject row;

    public RowDataModel(String entityKey, MainEntityType entityType) {
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    public DynamicObject getRow() {
        return row;
    }
}
