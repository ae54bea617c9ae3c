// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a form's designer metadata (a plain holder).
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class DesignFormMeta extends AbstractMetadata {

    @Override
    public Map<String, Object> buildDesignMeta(String lang) {
        return new HashMap<>();
    }
}
