/*
 * Runs pp-quote on two bills. With the scenario's price-model parameter on, bill 2 is refused and
 * bill 1 passes. With params removed, bill 1 is refused instead.
 */
package kd.scmc.pmp.validation.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.pm.Scenarios;

class PurQuoteScmcParamValidatorTest {

    @Test
    void priceModelOnRefusesOldModeBills() {
        JsonNode result = Scenarios.run("pp-quote");
        assertEquals(List.of("请先禁用供应链参数“采购价格启用价格模型”。"), Scenarios.texts(result));
        assertEquals(2, result.path("messages").get(0).path("bill").asLong());
        assertEquals(1, result.path("operated").get(0).asLong());
    }

    @Test
    void priceModelMissingRefusesNewModeBills() {
        JsonNode result = Scenarios.run("pp-quote", s -> s.remove("params"));
        assertEquals(List.of("请先“启用”供应链参数“采购价格启用价格模型”。"), Scenarios.texts(result));
        assertEquals(1, result.path("messages").get(0).path("bill").asLong());
    }
}
