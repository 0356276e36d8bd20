/*
 * Runs the po-bizamount scenario once and expects three discount messages. Row 2 has a rate above
 * 100 percent. Rows 4 and 5 have a unit discount or a discount amount above the price with tax.
 */
package kd.scmc.pm.validation.tpl;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class BizAmountValidatorTest {

    /** A rate up to 100 and a unit or fixed discount up to the price with tax pass. */
    @Test
    void discountMayNotPassOneHundredPercentOrThePriceWithTax() {
        assertEquals(List.of("第2行物料明细折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。",
                "第4行物料明细的折扣方式为“单位折扣”时，单位折扣(率)不能大于含税单价。",
                "第5行物料明细的折扣方式为“折扣额”时，单位折扣(率)不能大于含税单价。"), texts(run("po-bizamount")));
    }
}
