/*
 * Tests applying change bill 1 of pm_purapplybcbill in the ap-batx scenario to request 5 of
 * pm_purapplybill. It checks the changed values, the recomputed amounts, the version and change
 * status, the change log, and the cases where the change is refused or not run. Each test loads
 * the scenario afresh and edits only what it needs.
 */
package kd.scmc.pm.opplugin.apply;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.record;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class BatXPurApplyBillValidOpTest {

    private static JsonNode src(JsonNode r) {
        return record(r, "pm_purapplybill", 5);
    }

    @Test
    void changesAreAppliedToTheRequest() {
        JsonNode r = run("ap-batx");
        JsonNode src = src(r);
        JsonNode row = src.at("/billentry/0");
        assertEquals("13 13 2026-03-01 00:00:00", row.path("qty") + " " + row.path("baseqty") + " " + row.path("reqdate").asText());
        // 13 pcs at 6 pcs a box, box precision 2 rounded down
        assertEquals(2.16, row.path("auxqty").asDouble());
        // 16.90 is 13% of 130.00, giving 146.90; adding row 1's 0.4 gives the bill's 147.3.
        assertEquals("130.00 16.90 146.90", row.path("amount") + " " + row.path("taxamount") + " " + row.path("amountandtax"));
        assertEquals(0.4, src.at("/billentry/1/amountandtax").asDouble());
        assertEquals(147.3, src.path("totalallamount").asDouble());
        assertEquals("2 C 8", src.path("version").asText() + " " + src.path("changestatus").asText() + " "
                + src.at("/changer/id"));
        assertTrue(src.hasNonNull("changedate"));
        JsonNode bill = record(r, "pm_purapplybcbill", 1);
        assertEquals("B B", bill.at("/entryentity/0/changestatus").asText() + " " + bill.at("/entryentity/1/changestatus").asText());
        JsonNode qtyLog = null;
        // The last qty log of entry 51 is kept; it must link change bill 1 to request 5 and record
        // 10 becoming 13.
        for (JsonNode log : r.path("data").path("msbd_changelog")) {
            if (log.path("entryid").asLong() == 51 && "qty".equals(log.path("field").asText())) {
                qtyLog = log;
            }
        }
        assertEquals("1 5 10 13", qtyLog.path("xbillid") + " " + qtyLog.path("srcbillid") + " "
                + qtyLog.path("oldvalue").asText() + " " + qtyLog.path("newvalue").asText());
    }

    @Test
    void onlySelectedRowsAreApplied() {
        JsonNode r = run("ap-batx", s -> s.putObject("option").put("selectrows", "12"));
        // With only the selected rows applied, row 0 keeps qty 10, and change row 0 stays in
        // status A instead of B.
        assertEquals("10 4", src(r).at("/billentry/0/qty") + " " + src(r).at("/billentry/1/qty"));
        assertEquals("A", record(r, "pm_purapplybcbill", 1).at("/entryentity/0/changestatus").asText());
    }

    @Test
    void auxQtyKeptWithoutConvertDirection() {
        JsonNode r = run("ap-batx", s -> data(s, "bd_material", 601).put("unitconvertdir", "D"));
        // With direction D the aux qty is not recomputed, so it is 1.67 rather than the 2.16 of
        // the first test.
        assertEquals(1.67, src(r).at("/billentry/0/auxqty").asDouble());
    }

    @Test
    void versionNumbering() {
        // A version of 1.3 still becomes 2, the same as in the plain run.
        assertEquals("2", src(run("ap-batx", s -> data(s, "pm_purapplybill", 5).put("version", "1.3"))).path("version").asText());
    }

    @Test
    void sourceMismatchesStopTheChange() {
        JsonNode r = run("ap-batx", s -> {
            data(s, "pm_purapplybcbill", 1).put("billstatus", "A");
            data(s, "pm_purapplybill", 5).put("billstatus", "B").put("changestatus", "B").putObject("org").put("id", 200);
            JsonNode rows = data(s, "pm_purapplybcbill", 1).path("entryentity");
            ((ObjectNode) rows.get(0)).put("qty", 9).putObject("unit").put("id", 43);
            ((ObjectNode) rows.get(0)).putObject("material").put("id", 502);
            ((ObjectNode) rows.get(1)).put("xsbillentryid", 99);
        });
        String row = "变更明细第1行，";
        // Every mismatch of row 1 is reported in this order, before the missing source row of row
        // 2, and the request's qty stays 10.
        assertEquals(List.of(row + "采购申请单“申请组织”与批量变更单“申请组织”不一致，请修改。", row + "采购申请单状态不是“已审核”，无法变更。",
                row + "采购申请单变更状态为“变更中”，无法变更。", row + "与采购申请单行“计量单位”不一致，无法变更。",
                row + "与采购申请单行“物料编码”不一致，无法变更。", row + "与采购申请单行“数量”不一致，无法变更。",
                "变更明细第2行，采购申请单被删除，无法变更。"), texts(r));
        assertEquals(10, src(r).at("/billentry/0/qty").asInt());
    }

    @Test
    void withoutBatchChangeModelNothingChanges() {
        JsonNode r = run("ap-batx", s -> data(s, "msbd_changemodel", 7).put("isbatch", false));
        // The version stays 1, qty stays 10, and no change log is written at all.
        assertEquals("生效失败。\r\n未找到可用的变更方案。", r.path("failure").asText());
        assertEquals("1 10", src(r).path("version").asText() + " " + src(r).at("/billentry/0/qty"));
        assertTrue(r.path("data").path("msbd_changelog").isMissingNode());
    }
}
