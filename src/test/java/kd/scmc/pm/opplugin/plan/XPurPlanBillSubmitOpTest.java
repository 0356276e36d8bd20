/*
 * Submits the ap-xplansubmit change plan, whose rows trip a missing quantity, a quantity below the
 * linked quantity and a linked row that may not be deleted.
 */
package kd.scmc.pm.opplugin.plan;

import static kd.scmc.pm.Scenarios.run;
import static kd.scmc.pm.Scenarios.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class XPurPlanBillSubmitOpTest {

    private static final String JOIN_UPDATE = "物料明细第1行变更后的“数量”必须大于等于“关联数量”。";
    private static final String JOIN_CANCEL = "物料明细第2行的“关联数量”大于0，不能删除。";

    @Test
    void zeroQtyOfUpdatedRowIsCheckedAgainstSource() {
        assertEquals(List.of("请填写“物料明细”第1行“数量”。", JOIN_UPDATE, JOIN_CANCEL), texts(run("ap-xplansubmit")));
    }

    @Test
    void withoutSecondVersionParameterSourceQtyIsNotRead() {
        assertEquals(List.of(JOIN_UPDATE, JOIN_CANCEL), texts(run("ap-xplansubmit",
                s -> ((ObjectNode) s.at("/params/~1JJVO8XV9MVB/0")).put("isenablexspurorderbill", false))));
    }
}
