// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a route is a name only; every route reaches the one in-memory H2 database.
package kd.bos.db;

public class DBRoute {
    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
