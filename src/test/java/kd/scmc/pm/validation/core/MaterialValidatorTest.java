/*
 * Runs the po-material scenario through the material validator, covering the source list, the VMI
 * and farm product flags, the line type's business attribute and the material F7 range. Tests edit
 * purchase order 1 through textsWithBillChange, or other data through run, and compare the ordered
 * message texts.
 */
package kd.scmc.pm.validation.core;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class MaterialValidatorTest {

    private static final String SOURCE = "第%s行物料明细不满足货源控制。";
    private static final String RANGE = "物料明细第4行物料编码：M4不在物料F7范围。";

    /**
     * Source list: type A rule for material 503, type B rule for group 10. Row 1 (group 12, under 11 under 10)
     * passes through an ancestor group, row 2 (group 20) has no rule, row 3 passes by material, row 4 is not
     * source-controlled but is used by another org.
     */
    @Test
    void sourceListCoversRowsByMaterialOrGroupAncestors() {
        assertEquals(List.of(RANGE, String.format(SOURCE, 2)), texts(run("po-material")));
    }

    @Test
    void sourceListIsCheckedOnSubmitOnlyAndWithinItsValidity() {
        // A later biz time falls outside the source list's validity, so rows 1 and 3 fail as well;
        // with billstatus A, the source list is not checked and only the range message stays.
        assertEquals(List.of(RANGE, String.format(SOURCE, 1), String.format(SOURCE, 2), String.format(SOURCE, 3)),
                textsWithBillChange(bill -> bill.put("biztime", "2027-01-01")));
        assertEquals(List.of(RANGE), textsWithBillChange(bill -> bill.put("billstatus", "A")));
    }

    @Test
    void vmiBizTypeAndFarmBillTypeNeedFlaggedMaterials() {
        assertEquals(List.of("物料明细第2行，“业务类型”领域为VMI，物料编码“M2”的可VMI不为“是”。"),
                textsWithBillChange(bill -> bill.putObject("biztype").put("id", 8)).subList(0, 1));
        assertEquals(List.of("物料明细第1行，“单据类型”为“农产品采购订单”，物料编码“M1”的农产品不为“是”。"),
                textsWithBillChange(bill -> bill.putObject("billtype").put("id", 1436815416587466752L)).subList(0, 1));
    }

    @Test
    void lineTypeMustHaveABizAttributeOfTheMaterial() {
        assertEquals(List.of("物料明细第1行，物料“M1”的业务属性与行类型“L7”的业务属性不相等。", RANGE, String.format(SOURCE, 2)),
                texts(run("po-material", s -> data(s, "bd_linetype", 7).putObject("serviceattribute").put("id", 32))));
    }

    /**
     * Applies the change to purchase order 1 of the scenario, runs it and returns the message
     * texts.
     */
    private static List<String> textsWithBillChange(Consumer<ObjectNode> change) {
        return texts(run("po-material", s -> change.accept(data(s, "pm_purorderbill", 1))));
    }
}
