/*
 * Builds a flat list of tree nodes for a bill's fields by walking the main entity type and
 * recursing into every entry collection. Each node names its parent by id, so the list forms a
 * tree rooted at the entity name.
 */
package kd.bd.mpdm.business.state.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 单据字段树：可用于状态策略条件、计算公式的字段
 *
 */
public class BillFieldEntityHelper {

    /**
     * 构造单据的字段节点和分录节点。节点id为字段的查询路径（分录字段为 分录.字段），
     * 分录字段挂在分录节点下，单据头字段和分录节点的父节点为单据。
     * 只取可参与计算的简单值字段，不含主键、序号、基础资料引用。
     *
     * @param parameter 树控件构建参数
     * @return 字段及分录节点
     */
    public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        List<TreeNode> nodes = new ArrayList<>(16);
        // Header fields get no prefix and hang directly under the entity name.
        addFieldNodes(mainType, "", mainType.getName(), nodes);
        return nodes;
    }

    private static void addFieldNodes(DynamicObjectType type, String prefix, String parentId, List<TreeNode> nodes) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            String key = prefix + name;
            Class<?> propertyType = property.getPropertyType();
            // An entry adds its own node, then its fields are visited with the entry key and a dot
            // as prefix, so field qty of entry e becomes e.qty under node e; nested entries extend
            // the prefix again.
            if (propertyType == DynamicObjectCollection.class) {
                nodes.add(new TreeNode(parentId, key, name));
                addFieldNodes(type.entryTypes().get(name), key + ".", key, nodes);
            } else if (!"id".equals(name) && !"seq".equals(name) && propertyType != DynamicObject.class
                && propertyType != Object.class) {
                nodes.add(new TreeNode(parentId, key, name));
            }
        }
    }
}
