/*
 * Builds the display parameters for opening production bills in a new tab of the main window. One
 * method opens a single bill by its primary key and the other opens a bill list narrowed by query
 * filters. Both return the parameter without showing it, so the caller decides when to show it.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 生产单据联查工具类
 */
public class ManuFactureTraceUtils {

    /**
     * 在新页签打开一张单据
     *
     * @param entity 单据标识
     * @param pkId 单据ID
     * @return 单据显示参数
     */
    public static BillShowParameter createBillShowParam(String entity, Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entity);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 在新页签按过滤条件打开单据列表
     *
     * @param entity 单据标识
     * @param filters 过滤条件
     * @return 列表显示参数
     */
    public static ListShowParameter createShowParam(String entity, List<QFilter> filters) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entity);
        // The given filters are added to the list's own filter collection. An empty list adds
        // none, which opens the whole list.
        showParameter.getListFilterParameter().getQFilters().addAll(filters);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
