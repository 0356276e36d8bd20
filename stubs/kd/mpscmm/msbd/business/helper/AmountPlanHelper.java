// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanHelper {

    /**
     * 按比例重算金额计划：金额 = 总额 x 比例 / 100，按币别金额精度（无币别为 2）四舍五入，末行取余额.
     * 按金额（见 isByRate）时金额不变.
     */
    public static void calAmountPlanForDynamicObject(CommonContext ctx, DynamicObject bill) {
        Map<String, String> mapping = ctx.getFieldMapping();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(mapping.get("entryentity"));
        if (rows == null || rows.isEmpty() || !isByRate(bill, mapping.get("israte"))) {
            return;
        }
        BigDecimal total = bill.getBigDecimal(mapping.get("totalamount"));
        total = total == null ? BigDecimal.ZERO : total;
        DynamicObject currency = bill.getDynamicObject(mapping.get("currency"));
        int precision = currency != null && currency.get("amtprecision") != null ? currency.getInt("amtprecision") : 2;
        BigDecimal rest = total;
        for (int i = 0; i < rows.size() - 1; i++) {
            BigDecimal rate = rows.get(i).getBigDecimal(mapping.get("rate"));
            BigDecimal amount = total.multiply(rate == null ? BigDecimal.ZERO : rate)
                    .divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
            rows.get(i).set(mapping.get("amount"), amount);
            rest = rest.subtract(amount);
        }
        rows.get(rows.size() - 1).set(mapping.get("amount"), rest);
    }

    /**
     * 金额计划是否按比例：未映射 israte 时按比例，否则取单据该字段.
     */
    public static boolean isByRate(DynamicObject bill, String isRateKey) {
        return isRateKey == null || bill.getBoolean(isRateKey);
    }
}
