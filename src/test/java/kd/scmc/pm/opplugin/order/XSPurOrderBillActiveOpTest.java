/*
 * Activates collaborative change bill 7 of the xpo-xsactive scenario and inspects purchase order
 * 1, which it writes back to. Cancelled rows drop to qty 0 with their delivery entries cleared,
 * updated rows are left alone, and the pay plan is emptied once the total is zero. Without the
 * line-deletion parameters, only the change status is synced.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.record;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class XSPurOrderBillActiveOpTest {

    private static final String S = "xpo-xsactive";

    @Test
    void writesBackCancelledRowsAndEmptiesThePayPlanAtTotalZero() {
        JsonNode r = run(S);
        assertEquals(List.of(), texts(r));
        JsonNode order = record(r, "pm_purorderbill", 1);
        JsonNode cancelled = order.path("billentry").get(0);
        assertEquals(0, cancelled.path("qty").asInt());
        assertEquals(2, cancelled.path("price").asInt()); // not a write-back field of the change model
        assertEquals(0, cancelled.path("purbillentry_deliver").size());
        assertEquals(6, order.path("billentry").get(1).path("qty").asInt()); // updated rows are not written here
        assertEquals(0, order.path("purbillentry_pay").size());
        assertEquals("C", order.path("changestatus").asText());
        // billprepayamount_1 is keyed by order id 1 and carries the prepaid amount 60 as a string.
        assertEquals("60", r.path("option").path("billprepayamount_1").asText());
        assertEquals("1", r.path("option").path("prepaychangedbillids").asText());
    }

    @Test
    void everyBillOfTheBatchIsWrittenBack() {
        // Adds change bill 8, which cancels row 21 of a new order 2 holding qty 4. Order 2
        // reaching qty 0 and status C then shows that every bill of the batch is written back.
        JsonNode r = run(S, s -> {
            ((ArrayNode) s.path("bills")).add(8);
            ((ArrayNode) s.path("data").path("pm_xspurorderbill")).addObject().put("id", 8)
                    .put("sourcebillentity", "pm_purorderbill").put("sourcebillid", 2).putArray("billentry")
                    .addObject().put("id", 81).put("entrysrcid", 21).put("entrychangetype", "C").put("qty", 0);
            ((ArrayNode) s.path("data").path("pm_purorderbill")).addObject().put("id", 2).put("changestatus", "B")
                    .putArray("billentry").addObject().put("id", 21).put("qty", 4);
        });
        JsonNode order = record(r, "pm_purorderbill", 2);
        assertEquals(0, order.path("billentry").get(0).path("qty").asInt());
        assertEquals("C", order.path("changestatus").asText());
    }

    @Test
    void withoutLineDeletionOnlyTheStatusIsSynced() {
        // Removing params turns line deletion off: qty 5 and the single pay row stay, while the
        // change status still becomes C.
        JsonNode r = run(S, s -> s.remove("params"));
        JsonNode order = record(r, "pm_purorderbill", 1);
        assertEquals(5, order.path("billentry").get(0).path("qty").asInt());
        assertEquals(1, order.path("purbillentry_pay").size());
        assertEquals("C", order.path("changestatus").asText());
    }

    @Test
    void prepayRateMayNotChangeWhenTotalFallsBelowPaid() {
        JsonNode r = run(S, s -> {
            // Paid 10 above the changed total, together with a new prepay rate of 50, is refused,
            // and status B stays because nothing was written back.
            data(s, "pm_purorderbill", 1).put("paidallamount", 10);
            ((ObjectNode) data(s, "pm_xspurorderbill", 7).path("purbillentry_pay").get(0)).put("payrate", 50);
        });
        assertEquals(List.of("单据编号XS-1，价税合计小于订单已付金额，不允许变更付款计划预付行的付款比例。"), texts(r));
        assertEquals("B", record(r, "pm_purorderbill", 1).path("changestatus").asText());
    }
}
