/*
 * Submit validator that adds one error for each billentry row whose baseqty is null or zero,
 * naming the 1-based row number. Bills that MetadataUtils.isChangeBill identifies as change bills
 * are skipped entirely.
 */
package kd.scmc.pm.validation.apply;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

/**
 * 采购申请单提交校验器
 */
public class PurApplyBillSubmitValidator extends AbstractValidator {

    private static final String ENTRY_ENTITY = "billentry";

    private static final String FIELD_BASE_QTY = "baseqty";

    @Override
    public void validate() {
        String entityName = this.getValidateContext().getBillEntityType().getName();
        if (MetadataUtils.isChangeBill(entityName)) {
            // 变更单不做校验
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkBaseQtyNotZero(dataEntity);
        }
    }

    /**
     * 校验基本数量不能为0
     *
     * @param dataEntity 待校验的单据
     */
    private void checkBaseQtyNotZero(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY_ENTITY);
        // A missing or empty entry collection yields no error.
        if (entries == null || entries.isEmpty()) {
            return;
        }

        for(int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            BigDecimal baseQty = entry.getBigDecimal(FIELD_BASE_QTY);
            // A null baseqty counts as zero, and compareTo also catches values such as 0.000 that
            // equals would treat as different from ZERO.
            if (baseQty == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
                // Each failing row gets its own message, so zero quantities on rows 2 and 4 give
                // two errors for the same bill.
                String msg = String.format(ResManager.loadKDString("第%d行基本数量不能为0，请检查。", "PurApplyBillSubmitValidator_0", "scmc-pm-pur", new Object[0]), (i+1));
                addErrorMessage(dataEntity, msg);
            }
        }
    }


}
