/*
 * Runs the po-unaudit scenario once and checks that unaudit refuses a purchase order with
 * downstream bills and one with a terminated row, while the third bill is still unaudited.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurOrderBillUnAuditOpTest {

    /** Bill 1 is pushed to a receipt notice, bill 2 has a terminated second row, bill 3 neither. */
    @Test
    void unauditRefusesPushedOrdersAndTerminatedRows() {
        JsonNode r = run("po-unaudit");
        assertEquals(List.of("采购订单已生成下游单据，不允许反审核。", "物料明细第2行已行终止，不允许反审核。"), texts(r));
        assertEquals(1, r.at("/messages/0/bill").asLong());
        assertEquals(2, r.at("/messages/1/bill").asLong());
        // Bill 3 alone is operated, so a refusal holds back only its own bill, not the whole
        // batch.
        assertEquals("[3]", r.path("operated").toString());
    }
}
