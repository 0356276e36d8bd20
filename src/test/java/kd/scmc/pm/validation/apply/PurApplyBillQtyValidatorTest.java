/*
 * Runs PurApplyBillQtyValidator alone on the ap-apply data under two entity names. A request bill
 * lists all its zero approved-quantity rows in one message, while the change bill entity is not
 * checked.
 */
package kd.scmc.pm.validation.apply;

import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class PurApplyBillQtyValidatorTest {

    /**
     * Drops the scenario's plugins, installs only the validator and moves the pm_purapplybill data
     * under the requested entity key, so the same rows are judged as that entity.
     */
    private static JsonNode runAs(String entity) {
        return run("ap-apply", s -> {
            s.remove("plugins");
            s.putArray("validators").add(PurApplyBillQtyValidator.class.getName());
            s.put("entity", entity);
            ObjectNode data = (ObjectNode) s.path("data");
            data.set(entity, data.remove("pm_purapplybill"));
        });
    }

    @Test
    void zeroQtyRowsInOneMessage() {
        JsonNode r = runAs("pm_purapplybill");
        assertEquals(List.of("请填写第[1, 3]行“核准数量”。"), texts(r));
        assertEquals("[1]", r.path("operated").toString());
    }

    @Test
    void changeBillIsNotChecked() {
        assertEquals(List.of(), texts(runAs("pm_xpurapplybill")));
    }
}
