// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// a plugin that is asked before a base-data field's selection list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
