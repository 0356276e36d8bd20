/*
 * Switches the ap-refund scenario to unsubmit with PurRefundApplyBillUnSubmitOp; the bills that
 * unaudit refuses all pass here, leaving an empty messages array.
 */
package kd.scmc.pm.opplugin.refund;

import static kd.scmc.pm.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurRefundApplyBillUnSubmitOpTest {

    @Test
    void unsubmitRunsForEveryBill() {
        JsonNode r = run("ap-refund", s -> {
            s.put("operation", "unsubmit");
            s.putArray("plugins").add(PurRefundApplyBillUnSubmitOp.class.getName());
        });
        assertEquals("[]", r.path("messages").toString());
        assertEquals("[1,2,3]", r.path("operated").toString());
    }
}
