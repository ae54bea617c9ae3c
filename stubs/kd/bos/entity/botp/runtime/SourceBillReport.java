// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the conversion report of one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private Object billId;
    private String failMessage;

    public Object getBillId() {
        return billId;
    }

    /** All of the source bill converted: no failure reported. */
    public boolean isFullSuccess() {
        return failMessage == null || failMessage.isEmpty();
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
