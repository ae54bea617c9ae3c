// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the page cache of a page by its id, one map per page shared by everyone naming that page
// (a background task writes its progress and results where the form reads them); no page, no sharing.
package kd.bos.mvc.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.pageId = pageId;
        values = pageId == null ? new HashMap<>() : PAGES.computeIfAbsent(pageId, k -> Collections.synchronizedMap(new HashMap<>()));
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
