// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// every pair of entities has one enabled default rule (a push copies same-named fields).
package kd.bos.entity.botp;

import java.util.Collections;
import java.util.List;

public class ConvertRuleCache {

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return Collections.singletonList(
            new ConvertRuleElement(sourceEntityNumber + "-" + targetEntityNumber, true, true));
    }
}
