/*
 * Reuses the scenario and order row helper of BatXPurOrderBillSrcBillValidatorTest to run only the
 * paid amount validator on a batch change. It sets the order row's paid amount from a decimal
 * string, so values such as 101.71 arrive exactly.
 */
package kd.scmc.pm.validation.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.texts;
import static kd.scmc.pm.validation.order.BatXPurOrderBillSrcBillValidatorTest.S;
import static kd.scmc.pm.validation.order.BatXPurOrderBillSrcBillValidatorTest.orderRow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class BatXPurOrderBillChangePaidAmountValidatorTest {

    private static final String MSG = "变更明细第1行，变更后的物料明细行的价税合计不能小于已付金额。";

    private static JsonNode run(String paid, Consumer<ObjectNode> change) {
        return kd.scmc.pm.Scenarios.run(S, s -> {
            s.putArray("validators").add(BatXPurOrderBillChangePaidAmountValidator.class.getName());
            orderRow(s).put("payamt", new BigDecimal(paid));
            // The change runs after payamt is set, so a test may override any earlier edit.
            change.accept(s);
        });
    }

    @Test
    void totalBelowThePaidAmountIsRefused() {
        // 10 x 11.3 less 10 % = 101.70
        assertEquals(List.of(MSG), texts(run("101.71", s -> { })));
        // isallowoverpay on order 1 lets the same paid amount through, and change bill 6 is
        // operated.
        assertEquals("[6]", run("101.71", s -> data(s, "pm_purorderbill", 1).put("isallowoverpay", true))
                .path("operated").toString());
    }
}
