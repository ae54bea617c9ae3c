// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the current user (RequestContext) as a bos_user object, from the store where it is there.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static DynamicObject getCurrentUser(String selectProperties) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = MemoryStore.load("bos_user", userId);
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
        }
        return user;
    }
}
