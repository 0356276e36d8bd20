/*
 * Runs the po-submit scenario. Bill 1 alone must submit cleanly with amountup synced, and the full
 * run must reject each of bills 2 to 11 with exactly its validator's messages.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurOrderBillSubmitOpTest {

    @Test
    void submitSyncsAmountUpOfEntriesThatDoNotControlIt() {
        JsonNode r = run("po-submit", s -> s.putArray("bills").add(1));
        assertEquals(List.of(), texts(r));
        assertEquals("[1]", r.path("operated").toString());
        JsonNode entries = record(r, "pm_purorderbill", 1).path("billentry");
        // intValueExact fails on a fraction, so the amounts must be whole numbers.
        assertEquals(113, entries.at("/0/amountup").decimalValue().intValueExact());
        assertEquals(100, entries.at("/1/amountup").decimalValue().intValueExact());
    }

    /** Bills 2 to 11 each break the rule of one of the ten validators; bill 1 breaks none. */
    @Test
    void eachSubmitValidatorRejectsItsBill() {
        JsonNode r = run("po-submit");
        Map<Long, List<String>> byBill = new TreeMap<>();
        // Messages are grouped by bill, keeping their order within a bill.
        r.path("messages").forEach(m -> byBill.computeIfAbsent(m.path("bill").asLong(), b -> new ArrayList<>())
                .add(m.path("text").asText()));
        // Bill 2's date message comes first because PurOrderBillDeliverValidator reports dates
        // while summing and checks the sum only afterwards.
        assertEquals(new TreeMap<>(Map.of(
                2L, List.of("物料明细第1行交货计划第2行，请填写“计划交货日期”。", "物料明细第1行，交货计划“计划交货数量”合计与“数量”不一致。"),
                3L, List.of("物料明细第1行，物料需要采购申请，请由采购申请单生成。"),
                4L, List.of("第1行物料明细为费用物料，请录入费用项目。"),
                5L, List.of("订货供应商已暂停采购，不允许提交。"),
                6L, List.of("物料明细第1行，物料不可采购，请修改。"),
                7L, List.of("金额计划的金额合计90不等于单据总额100。"),
                8L, List.of("物料明细第2行，结算组织不是采购组织或其关联的结算组织，请修改。"),
                9L, List.of("第1行委外直送为“是”，请填写委外加工商。"),
                10L, List.of("税额应大于等于0且小于等于价税合计。"),
                11L, List.of("第1行基本数量不能为0，请检查。"))), byBill);
        assertEquals("[1]", r.path("operated").toString());
    }
}
