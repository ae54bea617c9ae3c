/*
 * Checks the calculable-field tree that StateHelper builds for a bill entity. The root node
 * carries the entity id. Its children are head fields followed by each entry, and each entry node
 * holds its own fields prefixed with the entry name. Material fields are set on both the head and
 * the row but are expected in neither list.
 */
package kd.bd.mpdm.business.state.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StateHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void calculableFieldTreeHasHeadFieldsAndEntryFieldsUnderTheirEntry() {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", "M1");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mpdm_statetreebill");
        bill.set("billno", "P1");
        bill.set("budget", BigDecimal.TEN);
        bill.set("material", material);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("qty", BigDecimal.ONE);
        row.set("material", material);
        SaveServiceHelper.save(new DynamicObject[] {material, bill});

        TreeNode root = StateHelper.buildCalTreeNodes(
            new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("mpdm_statetreebill")));

        assertEquals("mpdm_statetreebill", root.getId());
        // Only billno, budget and the entry appear at head level, and only qty under the entry;
        // the material fields on both levels are left out of the tree.
        assertEquals("[billno, budget, entryentity]", ids(root.getChildren()).toString());
        TreeNode entry = root.getChildren().get(2);
        assertEquals("[entryentity.qty]", ids(entry.getChildren()).toString());
        // The entry node's parent id is the bill's entity id, the same value as the root id.
        assertEquals("mpdm_statetreebill", entry.getParentid());
    }

    /**
     * The ids keep the children's order, so the string comparisons above check order as well as
     * content.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }
}
