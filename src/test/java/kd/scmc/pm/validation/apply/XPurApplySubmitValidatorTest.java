/*
 * Submits the ap-xsubmit change request and checks which zero-quantity rows are reported,
 * depending on the isrowcancel flag of change model 7.
 */
package kd.scmc.pm.validation.apply;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class XPurApplySubmitValidatorTest {

    /**
     * Builds the expected missing-quantity text for a row number as shown to the user.
     */
    private static String missingQty(int row) {
        return "请填写“物料明细”第" + row + "行“数量”。";
    }

    /** Row cancel: an updated row whose source had a quantity, and a new row; cancelled rows pass. */
    @Test
    void rowCancelChecksUpdatedAgainstSourceAndNewRows() {
        assertEquals(List.of(missingQty(1), missingQty(3)), texts(run("ap-xsubmit")));
    }

    /** Without row cancel every zero row counts, cancelled ones too, and not all rows may be cancelled. */
    @Test
    void withoutRowCancelEveryZeroRowAndAllCancelled() {
        // With isrowcancel false, rows 2 and 4, which passed before, are reported as well.
        assertEquals(List.of(missingQty(1), missingQty(2), missingQty(3), missingQty(4)), texts(run("ap-xsubmit",
                s -> data(s, "msbd_changemodel", 7).put("isrowcancel", false))));
        JsonNode r = run("ap-xsubmit", s -> {
            data(s, "msbd_changemodel", 7).put("isrowcancel", false);
            // Setting change type C on every row adds the all-cancelled refusal after the four row
            // messages.
            data(s, "pm_xpurapplybill", 1).path("billentry").forEach(e -> ((ObjectNode) e).put("entrychangetype", "C"));
        });
        assertEquals(List.of(missingQty(1), missingQty(2), missingQty(3), missingQty(4), "物料明细不允许全部取消。"), texts(r));
    }
}
