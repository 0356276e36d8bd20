/*
 * Runs the ap-refund scenario unchanged and compares the full messages array: bill 1 is refused
 * for downstream bills, bill 2 for terminated row 2, and only bill 3 is unaudited.
 */
package kd.scmc.pm.opplugin.refund;

import static kd.scmc.pm.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurRefundApplyBillUnAuditOpTest {

    @Test
    void pushedBillAndTerminatedRowAreRefused() {
        JsonNode r = run("ap-refund");
        assertEquals("[{\"bill\":1,\"level\":\"Error\",\"text\":\"采购退货申请单已生成下游单据，不允许反审核。\"},"
                + "{\"bill\":2,\"level\":\"Error\",\"text\":\"物料明细第2行已行终止，不允许反审核。\"}]",
                r.path("messages").toString());
        assertEquals("[3]", r.path("operated").toString());
    }
}
