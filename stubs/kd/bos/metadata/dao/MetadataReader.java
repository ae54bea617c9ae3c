// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// no designer metadata is stored here, so none is read.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractMetadata;

public class MetadataReader {
    private final boolean ignoreCache;
    private final String lang;
    private String appGroup;

    public MetadataReader(boolean ignoreCache, String lang) {
        this.ignoreCache = ignoreCache;
        this.lang = lang;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public AbstractMetadata readMetaForMetadataDao(String id, IDataEntityType type, boolean runtime, boolean loadExt) {
        return null;
    }
}
