/*
 * Tests the po-save scenario: refusing bills under change, filling empty delivery plan units, and
 * the unit conversion and discount checks that bills with creation type API get. saveBill4Texts
 * runs bill 4 after setting its creation type, tax flag, first row and the conversion direction of
 * material 601, and returns the message texts.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class PurOrderBillSaveOpTest {

    private static final String CONVERT = "物料明细第1行辅助数量与数量的换算比例不符合辅助单位与计量单位的换算比例。";
    private static final String DISCOUNT = "折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。";

    @Test
    void saveRefusesChangingBillsAndFillsEmptyPlanUnitsOfApiBills() {
        JsonNode r = run("po-save");
        assertEquals(List.of("单据“PO-3”正在变更或修订中，不能保存。"), texts(r));
        assertEquals("[1,2]", r.path("operated").toString());
        JsonNode deliver = record(r, "pm_purorderbill", 1).at("/billentry/0/purbillentry_deliver");
        assertEquals(41, deliver.at("/0/planunit/id").asLong());
        assertEquals(42, deliver.at("/1/planunit/id").asLong());
        // Bill 2's plan unit stays unset, which reads as id 0.
        assertEquals(0, record(r, "pm_purorderbill", 2).at("/billentry/0/purbillentry_deliver/0/planunit/id").asLong());
    }

    /** Bill 4: 1 BOX (aux unit) = 4 PCS (entry unit); direction B checks qty, A checks aux qty. */
    @Test
    void apiBillQtyMustFollowTheUnitConversionOfItsDirection() {
        assertEquals(List.of(), saveBill4Texts("B", "API", 12, 3, true, 0));
        // 3 BOX make 12 PCS, so qty 10 fails under direction B.
        assertEquals(List.of(CONVERT), saveBill4Texts("B", "API", 10, 3, true, 0));
        assertEquals(List.of(), saveBill4Texts("A", "API", 10, 3, true, 0)); // 10 / 4 = 2.5, rounded to the aux unit's 0 places
        assertEquals(List.of(), texts(run("po-save", s -> { // an aux unit of 1 place keeps 2.5
            s.putArray("bills").add(4);
            data(s, "bd_measureunits", 42).put("precision", 1);
            data(s, "bd_material", 601).put("unitconvertdir", "A");
            ((ObjectNode) data(s, "pm_purorderbill", 4).path("billentry").get(0)).put("qty", 10).put("auxqty", 2.5);
        })));
        // 12 / 4 = 3 BOX, so aux qty 2 fails under A; direction D checks neither.
        assertEquals(List.of(CONVERT), saveBill4Texts("A", "API", 12, 2, true, 0));
        assertEquals(List.of(), saveBill4Texts("D", "API", 12, 2, true, 0));
        // With IMPORT instead of API both checks are skipped: neither the wrong conversion nor a
        // discount of 101 is reported.
        assertEquals(List.of(), saveBill4Texts("B", "IMPORT", 10, 3, true, 101));
    }

    /** 3 x 10 = 30.00 with tax; 3 x 10 x 1.13 = 33.90 without. An equal discount passes. */
    @Test
    void apiDiscountAmountMayNotPassTheAmountWithTax() {
        assertEquals(List.of(), saveBill4Texts("D", "API", 3, 2, true, 30));
        assertEquals(List.of(DISCOUNT), saveBill4Texts("D", "API", 3, 2, true, 30.01));
        assertEquals(List.of(), saveBill4Texts("D", "API", 3, 2, false, 33.9));
        // Without tax the ceiling is 33.90, so 33.91 fails by one cent.
        assertEquals(List.of(DISCOUNT), saveBill4Texts("D", "API", 3, 2, false, 33.91));
    }

    private static List<String> saveBill4Texts(String dir, String creType, int qty, int auxQty, boolean isTax, double discount) {
        return texts(run("po-save", s -> {
            // Each call loads the scenario afresh, so only these edits differ from po-save.
            s.putArray("bills").add(4);
            ObjectNode bill = data(s, "pm_purorderbill", 4).put("billcretype", creType).put("istax", isTax);
            ((ObjectNode) bill.path("billentry").get(0)).put("qty", qty).put("auxqty", auxQty)
                    .put("discountamount", discount);
            data(s, "bd_material", 601).put("unitconvertdir", dir);
        }));
    }
}
