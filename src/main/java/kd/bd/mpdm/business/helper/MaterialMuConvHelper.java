/*
 * Preloads the cache with each material's base unit and its multi-unit conversion rows (unit,
 * numerator, denominator, convert type), so later loads for these ids can be served from the
 * cache.
 */
package kd.bd.mpdm.business.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMuConvHelper {

    /**
     * 预加载物料及物料多计量单位到缓存
     *
     * @param materialIDs 物料ID
     */
    public static void setMaterialCacheLst(Set<Long> materialIDs) {
        // An empty set returns without querying, and a null set throws NullPointerException here.
        if (materialIDs.size() <= 0) {
            return;
        }
        // 加载物料基准计量单位
        String selectProps = "baseunit";
        QFilter qf = new QFilter("id", "in", materialIDs);
        BusinessDataServiceHelper.loadFromCache("bd_material", selectProps, qf.toArray());
        // 加载物料多计量单位
        selectProps = "baseunit,measureunitid,numerator,denominator,converttype";
        // The multi-unit rows are matched on materialid rather than id.
        qf = new QFilter("materialid", "in", materialIDs);
        BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", selectProps, qf.toArray());
    }
}
