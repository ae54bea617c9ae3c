// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// The coding rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
