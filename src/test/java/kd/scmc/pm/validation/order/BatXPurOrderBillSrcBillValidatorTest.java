/*
 * Drives the batch purchase-order change validation through the xpo-batx scenario. Most tests
 * first let a lambda edit the scenario's JSON: the linked order pm_purorderbill 1, the change bill
 * pm_batxpurorderbill 6 or org 100's parameters. Each then compares the returned message texts,
 * levels, bill ids or operated list. The unedited scenario passes, so each edit isolates one rule.
 * The helpers return live Jackson nodes of that JSON, so writing to them changes what the run
 * sees.
 */
package kd.scmc.pm.validation.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class BatXPurOrderBillSrcBillValidatorTest {

    static final String S = "xpo-batx";

    /**
     * Both row helpers cast because Jackson's path and get return JsonNode; the scenario's rows
     * are objects, so the cast holds.
     */
    static ObjectNode orderRow(ObjectNode s) {
        return (ObjectNode) data(s, "pm_purorderbill", 1).path("billentry").get(0);
    }

    static ObjectNode changeRow(ObjectNode s) {
        return (ObjectNode) data(s, "pm_batxpurorderbill", 6).path("entryentity").get(0);
    }

    /** Submit, with the given purchase parameters of org 100. */
    static ObjectNode orgParams(ObjectNode s) {
        // putObject replaces any node already under org 100, so every parameter the scenario gave
        // that org is dropped and callers start from an empty object. The cast needs the scenario
        // to hold the params node above it, since a missing path gives a MissingNode.
        return ((ObjectNode) s.put("operation", "submit").path("params").path("/JJVO8XV9MVB")).putObject("100");
    }

    @Test
    void refusesRowsOfOrdersThatCannotChange() {
        // Baseline: with nothing edited, change bill 6 passes.
        assertEquals("[6]", run(S).path("operated").toString());
        // Order status B and cancel status B each give one message, in this order: the order is
        // not audited, and the order is cancelled.
        JsonNode r = run(S, s -> data(s, "pm_purorderbill", 1).put("billstatus", "B").put("cancelstatus", "B"));
        assertEquals(List.of("变更明细第1行，采购订单状态不是“已审核”，无法变更。", "变更明细第1行，采购订单作废状态为“已作废”，无法变更。"),
                texts(r));
    }

    @Test
    void receivingCeilingGrowsByTheRateAndMustCoverTheLinkedQty() {
        // 10 x 1.1 = 11 < 12
        JsonNode r = run(S, s -> orderRow(s).put("iscontrolqty", true).put("receiverateup", 10).put("joinbaseqty", 12));
        assertEquals(List.of("变更明细第1行，变更后采购订单收货上限数量必须大于等于“关联数量”，请修改。"), texts(r));
    }

    @Test
    void upperAmountMustCoverTheRecalculatedTotal() {
        // 10 x 11.3 less 10 % = 101.70
        JsonNode r = run(S, s -> orderRow(s).put("iscontrolamountup", true).put("amountup", 101.69));
        assertEquals(List.of("变更明细第1行，变更后采购订单“上限金额”必须大于等于原单据“价税合计”，请修改。"), texts(r));
        // 101.70 equals the recalculated total, so the bound is inclusive and the bill passes
        // again.
        assertEquals("[6]", run(S, s -> orderRow(s).put("iscontrolamountup", true).put("amountup", 101.70))
                .path("operated").toString());
    }

    @Test
    void newQtyMustCoverTheLinkedPayableQty() {
        // afterqty and afterbaseqty are set together so both read 3, below the linked payable qty
        // of 9.
        JsonNode r = run(S, s -> {
            orderRow(s).put("joinpayablebaseqty", 9);
            changeRow(s).put("afterqty", 3).put("afterbaseqty", 3);
        });
        assertEquals(List.of("变更明细第1行，变更后采购订单数量必须大于等于“关联验收应付数量”，请修改。"), texts(r));
    }

    @Test
    void cutOnAPlanWithReceivedQtyIsRefused() {
        // cut 7, then a cut of exactly 4: either way the last plan (4) goes to 0 with 1 received
        for (int afterQty : new int[] {3, 6}) {
            JsonNode r = run(S, s -> {
                ((ObjectNode) orderRow(s).path("purbillentry_deliver").get(1)).put("planreceiveqty", 1);
                changeRow(s).put("afterqty", afterQty).put("afterbaseqty", afterQty);
            });
            // Both cut sizes give the same single message, so the check looks at the plan that
            // reaches 0, not at the size of the cut.
            assertEquals(List.of("变更明细第1行，变更后“计划交货数量”为0，“收货数量”大于0，无法变更。"), texts(r));
        }
    }

    @Test
    void anOrderMayBeSubmittedOnOneBatchBillOnly() {
        JsonNode r = run(S, s -> {
            // Bills 6 and 7 are submitted together; 7 is a copy of 6 with new bill and row ids, so
            // both change the same purchase order.
            s.put("operation", "submit").putArray("bills").add(6).add(7);
            // deepCopy keeps the id edits that follow from reaching bill 6 through shared nodes.
            ObjectNode copy = data(s, "pm_batxpurorderbill", 6).deepCopy().put("id", 7);
            ((ObjectNode) copy.path("entryentity").get(0)).put("id", 71);
            ((com.fasterxml.jackson.databind.node.ArrayNode) s.path("data").path("pm_batxpurorderbill")).add(copy);
        });
        assertEquals("变更明细第1行，其他批量变更单中已存在同一采购订单，无法同时提交。", texts(r).get(0));
        // The first message belongs to bill 7, the one added second.
        assertEquals(7, r.path("messages").get(0).path("bill").asLong());
    }

    @Test
    void batchLimitsOnSubmitFromTheSourceListOrTheMaterial() {
        JsonNode r = run(S, s -> {
            // Level C with source A takes the limit from the source list row for material 501. Its
            // minimum of 15 lies above the row's qty. maxbillbaseqty and packingbaseqty of 0 give
            // no message here.
            orgParams(s)
                    .put("purbatchcontrol", "C").put("batchcontrolsource", "A");
            // putArray replaces any pm_sourcelist array in the scenario, so this list is the only
            // one the run sees.
            s.with("data").putArray("pm_sourcelist").addObject().put("id", 8).put("status", "C").put("enable", "1")
                    .put("org", 100).put("supplier", 300).putArray("entryentity").addObject().put("id", 81)
                    .put("type", "A").put("frozenstatus", "A").put("effectdate", "2026-01-01").put("expirydate", "2026-12-31")
                    .put("minbillbaseqty", 15).put("maxbillbaseqty", 0).put("packingbaseqty", 0).putObject("material").put("id", 501);
        });
        assertEquals(List.of("第1行，订单数量应大于或等于货源清单中最小订单量15，请修改。"), texts(r));
        // Level B with no source setting takes the limit from material 501's purchase info. A
        // packing batch of 4 that does not divide the qty asks whether to continue.
        r = run(S, s -> {
            orgParams(s).put("purbatchcontrol", "B");
            data(s, "bd_materialpurchaseinfo", 501).put("packingbaseqty", 4);
        });
        assertEquals(List.of("第1行，订单数量不符合物料采购信息中包装批量4的整数倍，是否继续？"), texts(r));
        assertEquals("Warning", r.path("messages").get(0).path("level").asText());
    }
}
