// Stand-in for the Kingdee platform interface of this name, written from this project's calls.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
