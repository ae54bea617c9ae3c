// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// a plugin that listens to grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
