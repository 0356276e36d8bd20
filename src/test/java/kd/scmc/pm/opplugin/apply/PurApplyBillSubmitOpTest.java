/*
 * Runs ap-apply as a submit with PurApplyBillSubmitOp added as a plugin, and expects both rows
 * with a base quantity of 0 to be reported while only bill 1 is operated on.
 */
package kd.scmc.pm.opplugin.apply;

import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurApplyBillSubmitOpTest {

    @Test
    void zeroBaseQtyRowsBlockSubmit() {
        JsonNode r = run("ap-apply", s -> {
            s.put("operation", "submit");
            s.putArray("plugins").add(PurApplyBillSubmitOp.class.getName());
        });
        assertEquals(List.of("第2行基本数量不能为0，请检查。", "第3行基本数量不能为0，请检查。"), texts(r));
        assertEquals("[1]", r.path("operated").toString());
    }
}
