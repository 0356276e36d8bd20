/*
 * Activates purchase order change bill 5 of the xpo-xactive scenario, which writes its rows and
 * pay plan back onto the order of the same org and bill number. Each test edits the scenario JSON
 * in the run consumer before the operation executes. It then reads the message texts, operated
 * ids, written records and option values from the result.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.record;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.sdk.scmc.pm.extpoint.IXPurOrderCasePlugin;

class XPurOrderBillActiveOpTest {

    private static final String S = "xpo-xactive";

    /** Registered for SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK: switches the quantity checks off. */
    public static class QtyCheckOff implements IXPurOrderCasePlugin {
        @Override
        public Map<String, Boolean> cancelCheck() {
            // Mapping QTYCHECKCANCEL to true is what switches the quantity checks off; once
            // registered by class name, it lets the upper-limit edit in the test below pass.
            return Map.of("QTYCHECKCANCEL", true);
        }
    }

    /**
     * Gathers each row's id in order and returns List.toString, such as [11, 13, 54], so a whole
     * entry can be compared as one string.
     */
    static String ids(JsonNode rows) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.path("id").asLong()));
        return ids.toString();
    }

    @Test
    void writesTheChangeBackToTheOrderOfItsOrgAndBillNo() {
        JsonNode r = run(S);
        assertEquals(List.of(), texts(r));
        JsonNode order = record(r, "pm_purorderbill", 1);
        JsonNode rows = order.path("billentry");
        // updated row 11, untouched cancelled row 12 deleted, linked cancelled row 13 zeroed, row 54 added
        assertEquals("[11, 13, 54]", ids(rows));
        assertEquals(8, rows.get(0).path("qty").asInt());
        assertEquals(0, rows.get(1).path("qty").asInt());
        assertEquals(0, rows.get(1).path("amountandtax").asInt());
        assertEquals(3, rows.get(2).path("qty").asInt());
        assertEquals("[15, 57]", ids(order.path("purbillentry_pay")));
        assertEquals(50, order.path("purbillentry_pay").get(0).path("payamount").asInt());
        assertEquals(250, order.path("purbillentry_pay").get(1).path("payamount").asInt());
        assertEquals(2, order.path("version").asInt());
        assertEquals("C", order.path("changestatus").asText());
        assertEquals(54, record(r, "pm_xpurorderbill", 5).path("billentry").get(3).path("sourceentryid").asLong());
        // the order of the same number in another org stays as it was
        assertEquals("B", record(r, "pm_purorderbill", 2).path("changestatus").asText());
        // Option values are strings: purorderbillid lists the written orders as [1], and
        // prepaychangedbillids names order 1, whose prepaid amount moved.
        assertEquals("[1]", r.path("option").path("purorderbillid").asText());
        // prepaid amount 100 -> 50
        assertEquals("1", r.path("option").path("prepaychangedbillids").asText());
    }

    @Test
    void cancelledChangeBillCancelsTheOperation() {
        // Cancelstatus B makes the change bill invalid, so the whole operation is cancelled with a
        // message and order row 11 keeps its quantity 10.
        JsonNode r = run(S, s -> data(s, "pm_xpurorderbill", 5).put("cancelstatus", "B"));
        assertEquals("采购订单变更单“X-1”不是有效单据，不能生效。", r.path("cancel").asText());
        assertEquals(10, record(r, "pm_purorderbill", 1).path("billentry").get(0).path("qty").asInt());
    }

    @Test
    void activeBillIsRefused() {
        JsonNode r = run(S, s -> data(s, "pm_xpurorderbill", 5).put("activestatus", "B"));
        assertEquals(List.of("单据已生效，不能重复生效。"), texts(r));
        assertEquals("[]", r.path("operated").toString());
    }

    @Test
    void aMissingSourceOrderLeavesTheValidatorNothingToCompare() {
        // Source id 99 matches no order in the data, so the validator has nothing to compare, no
        // message is raised and bill 5 is still operated.
        JsonNode r = run(S, s -> data(s, "pm_xpurorderbill", 5).put("sourceid", 99));
        assertEquals(List.of(), texts(r));
        assertEquals("[5]", r.path("operated").toString());
    }

    @Test
    void upperLimitBelowExecutedQtyIsRefusedUnlessAPlugInSwitchesTheCheckOff() {
        // An upper limit of 1 lies below the order row's executed quantity; the second run
        // registers QtyCheckOff under the extension point key, and the same edit then passes.
        JsonNode r = run(S, s -> row(s).put("receivebaseqtyup", 1));
        assertEquals(List.of("物料明细第1行变更后的数量必须大于订单的已执行数量。"), texts(r));
        r = run(S, s -> {
            row(s).put("receivebaseqtyup", 1);
            s.putObject("extplugins").putArray("SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK")
                    .add(QtyCheckOff.class.getName());
        });
        assertEquals(List.of(), texts(r));
        assertEquals("[5]", r.path("operated").toString());
    }

    @Test
    void payAmountBelowExecutedAmountIsRefused() {
        // Raising the first pay row's joinpayamount to 60 puts it above the changed pay amount of
        // 50 that the first test sees written back, so the row is refused.
        JsonNode r = run(S, s -> ((ObjectNode) data(s, "pm_purorderbill", 1)
                .path("purbillentry_pay").get(0)).put("joinpayamount", 60));
        assertEquals(List.of("付款计划第1行订单变更后的付款金额必须大于订单的已执行金额。"), texts(r));
    }

    @Test
    void prepayRateMayNotChangeWhenTotalFallsBelowPaid() {
        JsonNode r = run(S, s -> {
            // Paid 400 exceeds the change bill's total, so changing the prepay row's rate to 50 is
            // refused. No purorderbillid option is left, which shows nothing was written back.
            data(s, "pm_purorderbill", 1).put("paidallamount", 400);
            ((ObjectNode) data(s, "pm_xpurorderbill", 5).path("purbillentry_pay").get(0))
                    .put("payrate", 50);
        });
        assertEquals(List.of("单据编号X-1，价税合计小于订单已付金额，不允许变更付款计划预付行的付款比例。"), texts(r));
        assertFalse(r.path("option").has("purorderbillid"));
    }

    private static ObjectNode row(ObjectNode s) {
        return (ObjectNode) data(s, "pm_xpurorderbill", 5).path("billentry").get(0);
    }
}
