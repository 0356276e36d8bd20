/*
 * Reuses the save scenario as a submit run with XSPurOrderBillSubmitOp. Rows that point at one
 * order line have their upper limits summed before the comparison with shipped less refunded.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

class XSPurOrderBillSubmitOpTest {

    @Test
    void rowsOfOneOrderLineAddUpTheirUpperLimits() {
        JsonNode r = run(XSPurOrderBillSaveOpTest.S, s -> {
            s.put("operation", "submit").putArray("plugins").add(XSPurOrderBillSubmitOp.class.getName());
            ArrayNode rows = (ArrayNode) data(s, "pm_xspurorderbill", 7).path("billentry");
            rows.addObject().put("id", 72).put("entrysrcid", 11).put("receivebaseqtyup", 1);
        });
        // rows 1 and 2: 7 + 1 = 8
        assertEquals(List.of(), texts(r));
        assertEquals("[7]", r.path("operated").toString());
    }
}
