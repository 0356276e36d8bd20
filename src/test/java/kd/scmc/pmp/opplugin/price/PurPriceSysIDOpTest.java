/*
 * Runs pp-sysid and checks the ids the operation hands out. Row 1 of list 1 keeps master id 11.
 * The new rows, the second of list 1 and the first of list 2, each get a fresh nonzero id that
 * also becomes their master id.
 */
package kd.scmc.pmp.opplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.pm.Scenarios;

class PurPriceSysIDOpTest {

    @Test
    void newRowsGetIdsAndEveryRowItsMasterId() {
        JsonNode result = Scenarios.run("pp-sysid");
        JsonNode rows1 = Scenarios.record(result, "pm_purpricelist", 1).path("priceentryentity");
        JsonNode added2 = Scenarios.record(result, "pm_purpricelist", 2).path("priceentryentity").get(0);
        assertEquals(11, rows1.get(0).path("masterentryid").asLong());
        long id1 = rows1.get(1).path("id").asLong();
        long id2 = added2.path("id").asLong();
        assertNotEquals(0, id1);
        // Ids must differ across bills, not only within one.
        assertNotEquals(id1, id2);
        assertEquals(id1, rows1.get(1).path("masterentryid").asLong());
        assertEquals(id2, added2.path("masterentryid").asLong());
    }
}
