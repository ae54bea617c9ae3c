// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// a plugin that listens to control clicks.
package kd.bos.form.control.events;

public interface ClickListener {
}
