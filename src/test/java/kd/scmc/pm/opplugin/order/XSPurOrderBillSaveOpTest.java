/*
 * Saves collaborative change bill 7 of the xpo-xs scenario, checking each row's upper receiving
 * base quantity against the linked collaborative order's shipped base quantity less its refund
 * base quantity. The check runs only when params are present, IBillGenericService.isCQConfig is
 * true, the supplier is collaborative and links exist; dropping any one of these lets bill 7 save.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class XSPurOrderBillSaveOpTest {

    static final String S = "xpo-xs";
    /**
     * MSG takes the row number through String.format; S is also reused by
     * XSPurOrderBillSubmitOpTest.
     */
    static final String MSG = "第%s行物料明细，“收货上限基本数量”必须大于等于协同订单的“关联发货基本数量-退货需补基本数量”。";

    @Test
    void upperLimitBelowShippedLessRefundedOfTheLinkedCollaborativeOrderIsRefused() {
        // pur_order 9 (linked): 10 - 2 = 8 > 7; pur_order 8 (not linked) would give 0
        JsonNode r = run(S);
        assertEquals(List.of(String.format(MSG, 1)), texts(r));
        assertEquals("[]", r.path("operated").toString());
    }

    @Test
    void onlyCollaborativeSetupsAreChecked() {
        assertEquals("[7]", run(S, s -> s.remove("params")).path("operated").toString());
        assertEquals("[7]", run(S, s -> s.putObject("services").put("IBillGenericService.isCQConfig", false))
                .path("operated").toString());
        assertEquals("[7]", run(S, s -> ((ObjectNode) data(s, "pm_xspurorderbill", 7).path("supplier"))
                .put("issuppcolla", false)).path("operated").toString());
        assertEquals("[7]", run(S, s -> s.remove("links")).path("operated").toString());
    }
}
