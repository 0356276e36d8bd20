/*
 * Runs the pp-stair scenario, whose price list 1 has ladder pricing on and two tiers under its
 * first row. Each call breaks one thing and checks the resulting messages. The texts helper
 * returns only the messages. FAULT is the one message every tier layout error gives.
 */
package kd.scmc.pmp.validation.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.scmc.pm.Scenarios;

class PurPriceListStairValidatorTest {

    private static final String FAULT = "价格明细第1行对应的阶梯价格子分录维护有误，请检查。";

    private static ObjectNode row(ObjectNode s) {
        return (ObjectNode) Scenarios.data(s, "pm_purpricelist", 1).path("priceentryentity").get(0);
    }

    private static ObjectNode tier(ObjectNode s, int i) {
        return (ObjectNode) row(s).path("purstairprice").get(i);
    }

    private static List<String> texts(Consumer<ObjectNode> change) {
        return Scenarios.texts(Scenarios.run("pp-stair", change));
    }

    @Test
    void stairOffRefusesStairRows() {
        // With the bill's isstair off, a row that still has stair pricing and tiers gives two
        // messages and blocks the bill.
        JsonNode result = Scenarios.run("pp-stair", s -> Scenarios.data(s, "pm_purpricelist", 1).put("isstair", false));
        assertEquals(List.of("启用阶梯为“否”，价格明细第1行的阶梯价格应为“否”。", "启用阶梯为“否”，价格明细第1行对应的阶梯价格分录应为空。"),
                Scenarios.texts(result));
        assertEquals(0, result.path("operated").size());
    }

    @Test
    void tiersMustRiseAndJoin() {
        assertEquals(List.of(), texts(s -> { }));
        // Each edit breaks the layout: tier 2 starting at 12, tier 2 ending at 10, or the row's
        // stair pricing switched off while tiers remain. Each gives FAULT alone.
        assertEquals(List.of(FAULT), texts(s -> tier(s, 1).put("stairqtystart", 12)));
        assertEquals(List.of(FAULT), texts(s -> tier(s, 1).put("stairqtyend", 10)));
        assertEquals(List.of(FAULT), texts(s -> row(s).put("isstairprice", false)));
    }

    @Test
    void stairPricesMustBeSetAndWithinLimits() {
        assertEquals(List.of("价格明细第1行的阶梯价格必须小于等于最高限价。", "价格明细第1行的阶梯价格必须大于等于最低限价。"),
                texts(s -> {
                    // Tier 1 at 12 above the ceiling and tier 2 at 0.5 below the floor give one
                    // message each, the ceiling message first.
                    tier(s, 0).put("stairprice", 12);
                    tier(s, 1).put("stairprice", 0.5);
                }));
        // A tier without a price is refused while the row's stair pricing is on.
        assertEquals(List.of("价格明细第1行的阶梯价格为“是”时，请填写“阶梯价格”。"), texts(s -> tier(s, 1).remove("stairprice")));
    }
}
