package kd.scmc.pm.validation.order;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.texts;
import static kd.scmc.pm.validation.order.BatXPurOrderBillSrcBillValidatorTest.S;
import static kd.scmc.pm.validation.order.BatXPurOrderBillSrcBillValidatorTest.orderRow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class BatXPurOrderBillChangePaidAmountValidatorTest {

    private static final String MSG = "变更明细第1行，变更后的物料明细行的价税合计不能小于已付金额。";

    private static JsonNode run(String paid, Consumer<ObjectNode> change) {
        return kd.scmc.pm.Scenarios.run(S, s -> {
            s.putArray("validators").add(BatXPurOrderBillChangePaidAmountValidator.class.getName());
            orderRow(s).put("payamt", new BigDecimal(paid));
            change.accept(s);
        });
    }

    @Test
    void totalBelowThePaidAmountIsRefused() {
        // 10 x 11.3 less 10 % = 101.70
        assertEquals(List.of(MSG), texts(run("101.71", s -> { })));
        assertEquals("[6]", run("101.71", s -> data(s, "pm_purorderbill", 1).put("isallowoverpay", true))
                .path("operated").toString());
    }

    @Test
    void totalIsRecalculatedFromTheNewQtyWithTheDiscountOfTheOrderLine() {
        // {istax, discount type, discount, total}: untaxed 10 x 10 less 10 x 0.5 = 95, plus 13 % = 107.35;
        // taxed 113 less 3 = 110; the indirect exchange rate 7 leaves the original-currency total alone
        String[][] cases = { { "false", "B", "0.5", "107.35" }, { "true", "C", "3", "110.00" } };
        for (String[] c : cases) {
            Consumer<ObjectNode> change = s -> {
                data(s, "pm_purorderbill", 1).put("istax", Boolean.parseBoolean(c[0]));
                orderRow(s).put("discounttype", c[1]).put("discountrate", new BigDecimal(c[2]));
            };
            JsonNode r = run(c[3], change);
            assertEquals("[6]", r.path("operated").toString(), c[3]);
            assertEquals(List.of(MSG), texts(run(new BigDecimal(c[3]).add(new BigDecimal("0.01")).toString(), change)));
        }
        assertEquals("[6]", run("101.70", s -> { }).path("operated").toString());
    }
}
