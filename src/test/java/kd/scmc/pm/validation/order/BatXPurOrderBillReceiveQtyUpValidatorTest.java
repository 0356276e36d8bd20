/*
 * Runs only the receive upper-quantity validator on the shared batch change scenario. It compares
 * the new upper base quantity of order PO-1's row with the collaborative order's shipped less
 * refunded base quantity.
 */
package kd.scmc.pm.validation.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.texts;
import static kd.scmc.pm.validation.order.BatXPurOrderBillSrcBillValidatorTest.S;
import static kd.scmc.pm.validation.order.BatXPurOrderBillSrcBillValidatorTest.orderRow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class BatXPurOrderBillReceiveQtyUpValidatorTest {

    private static final String MSG = "PO-1第1行物料明细，“收货上限基本数量”必须大于等于协同订单的“关联发货基本数量-退货需补基本数量”。";

    private static JsonNode run(Consumer<ObjectNode> change) {
        return kd.scmc.pm.Scenarios.run(S, s -> {
            s.putArray("validators").add(BatXPurOrderBillReceiveQtyUpValidator.class.getName());
            change.accept(s);
        });
    }

    @Test
    void newBaseQtyBelowShippedLessRefundedIsRefused() {
        // pur_order: 12 - 1 = 11 > 10
        assertEquals(List.of(MSG), texts(run(s -> { })));
    }

    @Test
    void controlledRowsGrowByTheRateRoundedByTheBaseUnit() {
        // 10 x 1.05 = 10.5: half up 11 passes, rounded down 10 fails
        Consumer<ObjectNode> rate = s -> orderRow(s).put("iscontrolqty", true).put("receiverateup", 5);
        assertEquals("[6]", run(rate).path("operated").toString());
        // precisionaccount 2 on unit 41 rounds down, so 10.5 becomes 10 and fails against 11.
        assertEquals(List.of(MSG), texts(run(rate.andThen(s -> data(s, "bd_measureunits", 41).put("precisionaccount", "2")))));
    }
}
