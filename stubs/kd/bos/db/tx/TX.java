// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A transaction on the one H2 connection of the DB stand-in; an inner one joins the outer one.
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    private static int depth;

    public static synchronized TXHandle requiresNew(String name) {
        if (depth++ == 0) {
            try {
                DB.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new TXHandle();
    }

    static synchronized void end(boolean rollback) {
        if (--depth == 0) {
            try {
                if (rollback) {
                    DB.connection().rollback();
                } else {
                    DB.connection().commit();
                }
                DB.connection().setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
