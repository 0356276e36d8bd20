/*
 * Submits purchase order change bill 5 of the xpo-xsubmit scenario, whose unedited data yields
 * four messages. They report a missing quantity, a quantity below the order's linked payable
 * quantity, an upper amount below the linked and executed amounts, and a total below the paid
 * amount. The tests vary the row change type, the line-deletion parameters and a plug-in to show
 * which checks react.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.sdk.scmc.pm.extpoint.IXPurOrderCasePlugin;

class XPurOrderBillSubmitOpTest {

    private static final String S = "xpo-xsubmit";
    private static final String QTY = "物料明细第1行变更后的“数量”必须大于等于订单的“关联验收应付数量”。";
    private static final String PAID = "变更后的物料明细行的价税合计不能小于已付金额。";

    /** Registered for SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK: switches the amount checks off. */
    public static class AmountCheckOff implements IXPurOrderCasePlugin {
        @Override
        public Map<String, Boolean> cancelCheck() {
            // Mapping AMOUNTCHECKCANCEL to true drops only the upper amount message; the quantity
            // and paid checks still report.
            return Map.of("AMOUNTCHECKCANCEL", true);
        }
    }

    private static ObjectNode row(ObjectNode s) {
        return (ObjectNode) data(s, "pm_xpurorderbill", 5).path("billentry").get(0);
    }

    @Test
    void runsItsThreeValidators() {
        JsonNode r = run(S);
        assertEquals(List.of("请填写“物料明细”第1行“数量”。", QTY,
                "物料明细第1行变更后的“上限金额”必须大于等于订单的“关联金额”和“执行金额”。", PAID), texts(r));
        assertEquals("[]", r.path("operated").toString());
    }

    @Test
    void allRowsCancelledAndALinkedCancelledRow() {
        // Change type C on the only row cancels every row, which is refused, and the still-linked
        // order row also fails the deletion conditions.
        JsonNode r = run(S, s -> row(s).put("entrychangetype", "C").put("qty", 1));
        assertEquals(List.of("物料明细不允许全部取消。",
                "物料明细第1行不满足删行条件（关联基本数量/关联验收应付基本数量/关联付款金额/关联金额/应付金额未清零，"
                        + "或已收货数量与退库/退验数量未持平），暂不允许删行。", PAID), texts(r));
    }

    @Test
    void withLineDeletionAZeroQtyIsRefusedOnlyWhereTheOrderLineHadQty() {
        String zero = "请填写“物料明细”第1行:数量。";
        // With both line-deletion parameters on, the zero quantity is reported in the shorter
        // wording; once the order line's qty is also 0, the first message becomes QTY instead.
        JsonNode r = run(S, s -> s.putObject("params").putObject("/JJVO8XV9MVB").putObject("0")
                .put("isenablexspurorderbill", true).put("isenabledeleteline_pm_xpurorderbill", true));
        assertEquals(zero, texts(r).get(0));
        r = run(S, s -> {
            s.putObject("params").putObject("/JJVO8XV9MVB").putObject("0")
                    .put("isenablexspurorderbill", true).put("isenabledeleteline_pm_xpurorderbill", true);
            ((ObjectNode) data(s, "pm_purorderbill", 1).path("billentry").get(0)).put("qty", 0);
        });
        assertEquals(QTY, texts(r).get(0));
    }

    @Test
    void aPlugInSwitchesTheAmountChecksOff() {
        JsonNode r = run(S, s -> s.putObject("extplugins").putArray("SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK")
                .add(AmountCheckOff.class.getName()));
        assertEquals(List.of("请填写“物料明细”第1行“数量”。", QTY, PAID), texts(r));
    }
}
