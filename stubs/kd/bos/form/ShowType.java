// Stand-in for the Kingdee platform enum of this name, written from this project's calls.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
