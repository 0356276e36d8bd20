/*
 * Runs ap-xapply and checks request 5 of pm_purapplybill afterwards: its change status becomes C,
 * and the cancelled row is written back only when deleting lines is enabled.
 */
package kd.scmc.pm.opplugin.apply;

import static kd.scmc.pm.Scenarios.record;
import static kd.scmc.pm.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class XPurApplyBillActiveOpTest {

    @Test
    void cancelledRowIsWrittenBackAndStatusSynced() {
        JsonNode src = record(run("ap-xapply"), "pm_purapplybill", 5);
        assertEquals("C", src.path("changestatus").asText());
        // the writable field of the cancelled row only; updated rows are not written back here
        assertEquals(0, src.at("/billentry/0/qty").asInt());
        assertEquals(2, src.at("/billentry/0/price").asInt());
        assertEquals(4, src.at("/billentry/1/qty").asInt());
    }

    @Test
    void withoutDeleteLineOnlyStatusIsSynced() {
        // ~1 is JSON Pointer's escape for a slash in a key; the change turns off
        // isenabledeleteline_pm_xpurapplybill.
        JsonNode src = record(run("ap-xapply", s -> ((ObjectNode) s.at("/params/~1JJVO8XV9MVB/0"))
                .put("isenabledeleteline_pm_xpurapplybill", false)), "pm_purapplybill", 5);
        assertEquals("C", src.path("changestatus").asText());
        // Row 0 then keeps its qty of 3 instead of being set to 0.
        assertEquals(3, src.at("/billentry/0/qty").asInt());
    }
}
