// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;

/**
 * 金额计划校验：金额合计等于单据总额；按比例（israte 字段为是，或无此映射）时比例合计等于 100.
 * 校验映射（getValidation）：entryentity、rate、amount、totalamount、currency、israte -> 字段名.
 */
public class AmountPlanValidator extends AbstractValidator {

    private static final String[] MAPPING_KEYS = { "entryentity", "rate", "amount", "totalamount", "currency", "israte" };

    @Override
    public Set<String> preparePropertys() {
        Set<String> pros = super.preparePropertys();
        Map<String, Object> mapping = this.getValidation();
        if (mapping != null) {
            for (String key : MAPPING_KEYS) {
                if (mapping.get(key) != null) {
                    pros.add((String) mapping.get(key));
                }
            }
        }
        return pros;
    }

    @Override
    public void validate() {
        Map<String, Object> mapping = this.getValidation();
        if (mapping == null || mapping.get("entryentity") == null) {
            return;
        }
        String rateKey = (String) mapping.get("rate");
        String amountKey = (String) mapping.get("amount");
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection((String) mapping.get("entryentity"));
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            BigDecimal sumAmount = BigDecimal.ZERO;
            BigDecimal sumRate = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                sumAmount = sumAmount.add(nz(row.getBigDecimal(amountKey)));
                sumRate = sumRate.add(nz(row.getBigDecimal(rateKey)));
            }
            BigDecimal total = nz(bill.getBigDecimal((String) mapping.get("totalamount")));
            if (sumAmount.compareTo(total) != 0) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("金额计划的金额合计%1$s不等于单据总额%2$s。",
                        "AmountPlanValidator_0", "mpscmm-msbd-opplugin", new Object[0]),
                        sumAmount.toPlainString(), total.toPlainString()));
            }
            if (AmountPlanHelper.isByRate(bill, (String) mapping.get("israte"))
                    && sumRate.compareTo(BigDecimal.valueOf(100)) != 0) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("金额计划的比例合计%1$s不等于100。",
                        "AmountPlanValidator_1", "mpscmm-msbd-opplugin", new Object[0]), sumRate.toPlainString()));
            }
        }
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
