// Stand-in for the host platform's SDK extension point of the batch change; written from its callers.
package kd.sdk.scmc.pm.extpoint;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPurBatChangeCasePlugin {

    default List<String> addSrcBillProps() {
        return Collections.emptyList();
    }

    default List<DynamicObject> modifySrcBills(List<DynamicObject> srcBills, Set<Long> selectEntryIds) {
        return srcBills;
    }
}
