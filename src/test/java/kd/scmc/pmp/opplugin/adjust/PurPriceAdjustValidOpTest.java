/*
 * Runs the pp-adjust scenario and reads back price list 1's price rows to see which adjusted
 * values the operation wrote.
 */
package kd.scmc.pmp.opplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.pm.Scenarios;

class PurPriceAdjustValidOpTest {

    private static JsonNode rows(JsonNode result) {
        return Scenarios.record(result, "pm_purpricelist", 1).path("priceentryentity");
    }

    @Test
    void validWritesAdjustedPricesAndExtensionFieldsBack() {
        // The default operation writes price 6, price with tax 6.78 and unit price qty 1 to row 1,
        // and price 7 with unit price qty 1 to row 2.
        JsonNode rows = rows(Scenarios.run("pp-adjust"));
        assertEquals("6", rows.get(0).path("price").asText());
        assertEquals("6.78", rows.get(0).path("priceandtax").asText());
        assertEquals(2, rows.get(0).path("f").asLong());
        assertEquals("1", rows.get(0).path("unitpriceqty").asText());
        assertEquals("7", rows.get(1).path("price").asText());
        assertEquals("1", rows.get(1).path("unitpriceqty").asText());
    }

    @Test
    void otherOperationsWriteNothingBack() {
        // Under audit, row 1 keeps its stored price 5 and unit price qty 10, so only the default
        // operation writes back.
        JsonNode rows = rows(Scenarios.run("pp-adjust", s -> s.put("operation", "audit")));
        assertEquals("5", rows.get(0).path("price").asText());
        assertEquals("10", rows.get(0).path("unitpriceqty").asText());
    }
}
