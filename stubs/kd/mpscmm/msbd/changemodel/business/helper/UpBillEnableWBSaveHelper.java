// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpBillEnableWBSaveHelper {

    /** 保存变更回写后的源单. */
    public static void saveSrcBills(DynamicObject changeModel, String srcEntity, DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }
}
