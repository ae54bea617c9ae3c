// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the bill types (bos_billtype) of a bill form, from the store.
package kd.bos.ext.mmc.business.query.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeQueryHelper {

    public static List<DynamicObject> getBillTypesCacheList(String entityId) {
        return Arrays.asList(BusinessDataServiceHelper.load("bos_billtype", "id,number,name,isdefault",
            new QFilter[] {new QFilter("billformid", "=", entityId)}));
    }
}
