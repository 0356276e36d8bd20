/*
 * Activates the ap-xplan change bill and reads back purchase plan 5: its cancelled first row is
 * written back as qty 0, while the second row shows qty 4.
 */
package kd.scmc.pm.opplugin.plan;

import static kd.scmc.pm.Scenarios.record;
import static kd.scmc.pm.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class XPurPlanBillActiveOpTest {

    @Test
    void cancelledRowIsWrittenBack() {
        JsonNode src = record(run("ap-xplan"), "pm_purplanbill", 5);
        assertEquals(0, src.at("/billentry/0/qty").asInt());
        assertEquals(4, src.at("/billentry/1/qty").asInt());
    }
}
