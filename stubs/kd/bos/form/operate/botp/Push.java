// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// showing a push's targets or report records what was asked in SHOWN.
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;

public class Push {
    /** what was shown ("targetBill", "multiTargetBills" or "report"), the view and the push result */
    public static final List<Object[]> SHOWN = Collections.synchronizedList(new ArrayList<>());

    public static void showTargetBill(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean inCurrentForm) {
        SHOWN.add(new Object[] {"targetBill", view, result});
    }

    public static void showMultiTargetBills(IFormView view, PushArgs pushArgs, ConvertOperationResult result,
        boolean inCurrentForm) {
        SHOWN.add(new Object[] {"multiTargetBills", view, result});
    }

    public static void showReport(IFormView view, PushArgs pushArgs, ConvertOperationResult result) {
        SHOWN.add(new Object[] {"report", view, result});
    }
}
