// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a grid control holding its focused and selected rows.
package kd.bos.form.control;

public class AbstractGrid {
    private final EntryState entryState = new EntryState();
    private int[] selectedRows = new int[0];

    public EntryState getEntryState() {
        return entryState;
    }

    public void selectRows(int... rows) {
        selectedRows = rows;
    }

    /** The grid's row state. */
    public static class EntryState {
        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }
    }
}
