/*
 * Runs the price list submit through the pp-submit scenario. A passing submit rewrites row 1's
 * expiry to the last second of its day and sets the tier ends. A failing one operates no bill and
 * leaves the date as stored. The other tests edit the row or the bill so that range checks fail,
 * and compare the messages in their fixed order.
 */
package kd.scmc.pmp.opplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.scmc.pm.Scenarios;

class PurPriceSubmitOpTest {

    private static JsonNode row(JsonNode bill) {
        return bill.path("priceentryentity").get(0);
    }

    @Test
    void submitEndsExpiryDayAndOpensTopStair() {
        JsonNode result = Scenarios.run("pp-submit");
        assertEquals(List.of(), Scenarios.texts(result));
        JsonNode row = row(Scenarios.record(result, "pm_purpricelist", 1));
        // The added time 23:59:59 keeps the whole expiry day inside the range.
        assertEquals("2024-03-31 23:59:59", row.path("priceexpirydate").asText());
        assertEquals(10, row.path("purstairprice").get(0).path("stairqtyend").asLong());
        // The top tier's end becomes 9999999999999, leaving it open above, while the lower tier
        // keeps its end of 10.
        assertEquals(9999999999999L, row.path("purstairprice").get(1).path("stairqtyend").asLong());
    }

    @Test
    void priceMustLieWithinFloorAndCeiling() {
        // with tax the price and tax (20) is checked against the ceiling 10, not the price 5
        JsonNode result = Scenarios.run("pp-submit", s -> Scenarios.data(s, "pm_purpricelist", 1).put("istax", true));
        assertEquals(List.of("价格明细第1行的单价必须小于等于最高限价。"), Scenarios.texts(result));
        // No bill is operated, and the expiry keeps its bare date, so a refused submit writes
        // nothing back.
        assertEquals(0, result.path("operated").size());
        assertEquals("2024-03-31", row(Scenarios.record(result, "pm_purpricelist", 1)).path("priceexpirydate").asText());
        // A price of 0.5 under the floor gives the floor message instead of the ceiling one.
        result = Scenarios.run("pp-submit", s -> ((ObjectNode) row(Scenarios.data(s, "pm_purpricelist", 1))).put("price", 0.5));
        assertEquals(List.of("价格明细第1行的单价必须大于等于最低限价。"), Scenarios.texts(result));
    }

    @Test
    void rowRangesMustNotBeReversed() {
        // The reversed date, floor and qty ranges give one message each. The floor of 12 also lies
        // above the price of 5, which adds the fourth message.
        JsonNode result = Scenarios.run("pp-submit", s -> ((ObjectNode) row(Scenarios.data(s, "pm_purpricelist", 1)))
                .put("priceeffectdate", "2024-04-01").put("pricefloor", 12).put("qtyfrom", 5).put("qtyto", 2));
        assertEquals(List.of("价格明细第1行，“生效日期”不能晚于“失效日期”。", "价格明细第1行，“最低限价”不能大于“最高限价”。",
                "价格明细第1行，“数量从”不能大于“数量至”。", "价格明细第1行的单价必须大于等于最低限价。"), Scenarios.texts(result));
    }
}
