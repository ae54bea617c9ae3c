// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// a form's page cache of strings.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);

    String getPageId();
}
