/*
 * Saving the ap-apply scenario must refuse bill PA1, which is being changed, with exactly one
 * message, while the bill with id 2 is still operated on.
 */
package kd.scmc.pm.opplugin.apply;

import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurApplyBillSaveOpTest {

    @Test
    void requestInChangeIsNotSaved() {
        JsonNode r = run("ap-apply");
        assertEquals(List.of("单据“PA1”正在变更或修订中，不能保存。"), texts(r));
        assertEquals("[2]", r.path("operated").toString());
    }
}
