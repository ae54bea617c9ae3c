// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
