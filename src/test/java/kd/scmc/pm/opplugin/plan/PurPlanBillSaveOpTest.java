/*
 * Saves the ap-plan scenario, where plan PL1 is being changed or revised and is refused, while
 * bill 2 is still saved.
 */
package kd.scmc.pm.opplugin.plan;

import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurPlanBillSaveOpTest {

    @Test
    void revisingPlanIsNotSaved() {
        JsonNode r = run("ap-plan");
        assertEquals(List.of("单据“PL1”正在变更或修订中，不能保存。"), texts(r));
        assertEquals("[2]", r.path("operated").toString());
    }
}
