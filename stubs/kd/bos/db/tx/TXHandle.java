// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// closing it commits, or rolls back when marked.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(rollback);
        }
    }
}
