// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.changemodel.validator;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

/**
 * 源单保存校验：变更中、修订中的单据不能保存.
 */
public class SrcBillSaveChangeStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> pros = super.preparePropertys();
        pros.add("billno");
        pros.add("changestatus");
        return pros;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            String changeStatus = data.getDataEntity().getString("changestatus");
            if (ChangeStatusEnum.CHANGING.getValue().equals(changeStatus)
                    || ChangeStatusEnum.REVISING.getValue().equals(changeStatus)) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("单据“%1$s”正在变更或修订中，不能保存。",
                        "SrcBillSaveChangeStatusValidator_0", "mpscmm-msbd-changemodel", new Object[0]),
                        data.getDataEntity().getString("billno")));
            }
        }
    }
}
