/*
 * Runs po-payinfo over five bills, where each of bills 2 to 5 breaks one payment check, so four
 * messages come back and only bill 1 is operated.
 */
package kd.scmc.pm.validation.core.order;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PayInfoValidatorTest {

    /** Bill 1 passes every check; bills 2 to 5 each break one. */
    @Test
    void payInfoChecksInvoiceTypePayConditionCreditPayModeAndAmountPlan() {
        JsonNode r = run("po-payinfo");
        assertEquals(List.of("金额计划的金额合计90不等于单据总额100。",
                "发票类别“INV2”不是供应链云领域可用的发票类别。",
                "付款条件“PC6”不是采购订单可用的付款条件。",
                "业务类型为“BT7”时，付款方式“B”不能为现购。"), texts(r));
        assertEquals("[1]", r.path("operated").toString());
    }

    @Test
    void amountPlanIsCheckedOnlyWhenTheCustomParameterAsksForIt() {
        // The custom parameter ischeckamountplan=false skips the amount plan check, so bill 5,
        // whose plan sums to 90 against a total of 100, passes.
        assertEquals(List.of(), texts(run("po-payinfo", s -> s.put("customparameter", "ischeckamountplan=false")
                .putArray("bills").add(5))));
    }
}
