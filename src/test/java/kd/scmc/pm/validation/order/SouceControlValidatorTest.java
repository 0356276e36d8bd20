/*
 * Runs the order source-control check through the xpo-srcctrl scenario. There, a source list of a
 * parent material group limits row 1's qty. Tests edit org 100's parameters, the source list's
 * validity or the registered extension plug-ins, then compare message texts, levels and operated
 * bills. A warning leaves bill 1 operated, while an error removes it.
 */
package kd.scmc.pm.validation.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scmc.pm.extpoint.ISouceControlCasePlugin;

class SouceControlValidatorTest {

    private static final String S = "xpo-srcctrl";

    /** Registered for SCMC_PM_SOURCECONTROL: no source control for any bill. */
    public static class Off implements ISouceControlCasePlugin {
        @Override
        public Boolean isValidateSourceControl(DynamicObject bill) {
            // Returning false for every bill leaves no source-control or qty-limit message at all.
            return false;
        }
    }

    private static ObjectNode orgParams(ObjectNode s) {
        // Unlike the batch test's helper, this reads the existing org 100 node without replacing
        // it, so only the setting put on it changes. The cast fails if the scenario lacks that
        // node.
        return (ObjectNode) s.path("params").path("/JJVO8XV9MVB").path("100");
    }

    @Test
    void sourceListOfAParentGroupLimitsTheQtyWithAWarning() {
        // base limit 18 in the row's unit: 18 x 12 / 24 = 9
        JsonNode r = run(S);
        assertEquals(List.of("第1行，订单数量大于货源清单中最大订单量9，是否继续？"), texts(r));
        assertEquals("Warning", r.path("messages").get(0).path("level").asText());
        assertEquals("[1]", r.path("operated").toString());
    }

    @Test
    void controlLevelMakesTheBatchLimitAnError() {
        // Control level C turns the same limit of 9 into an error that blocks the bill.
        JsonNode r = run(S, s -> orgParams(s).put("purbatchcontrol", "C"));
        assertEquals(List.of("第1行，订单数量应小于或等于货源清单中最大订单量9，请修改。"), texts(r));
        assertEquals("Error", r.path("messages").get(0).path("level").asText());
        assertEquals("[]", r.path("operated").toString());
    }

    @Test
    void withoutAValidSourceListTheRowFailsControlAndTheMaterialLimitsApply() {
        // Moving the entry's expiry date leaves no valid source list. Row 1 then fails source
        // control, and the qty limit comes from the material's purchase info, whose maximum is 10.
        JsonNode r = run(S, s -> ((ObjectNode) data(s, "pm_sourcelist", 8).path("entryentity").get(0))
                .put("expirydate", "2026-01-09"));
        assertEquals(List.of("第1行“物料明细”不满足“货源控制”。", "第1行，订单数量大于物料采购信息中最大订单量10，是否继续？"),
                texts(r));
    }

    @Test
    void aPlugInSwitchesTheCheckOff() {
        // Registers Off by class name under the SCMC_PM_SOURCECONTROL extension point for this run
        // only.
        JsonNode r = run(S, s -> s.putObject("extplugins").putArray("SCMC_PM_SOURCECONTROL").add(Off.class.getName()));
        assertEquals(List.of(), texts(r));
        assertEquals("[1]", r.path("operated").toString());
    }
}
