// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// designer metadata (a plain holder).
package kd.bos.metadata;

import java.util.Map;

public abstract class AbstractMetadata {

    public abstract Map<String, Object> buildDesignMeta(String lang);
}
