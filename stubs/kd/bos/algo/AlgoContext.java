// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the scope of data sets built in it; the in-memory data sets need nothing released.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
