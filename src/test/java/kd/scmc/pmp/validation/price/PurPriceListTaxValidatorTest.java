/*
 * Runs pp-tax, where price list 1's create time lies outside the valid window of row 1's tax rate
 * V7. Moving the create time puts it inside V7's window but outside V8's, so the message moves to
 * row 2.
 */
package kd.scmc.pmp.validation.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.scmc.pm.Scenarios;

class PurPriceListTaxValidatorTest {

    @Test
    void expiredTaxRateRefusesTheBill() {
        JsonNode result = Scenarios.run("pp-tax");
        assertEquals(List.of("价格明细第1行，“创建时间”未在税率“V7”的有效日期范围内。"), Scenarios.texts(result));
        // One such row keeps the whole bill from being operated.
        assertEquals(0, result.path("operated").size());
    }

    @Test
    void createTimeMustLieInTheRateWindow() {
        JsonNode result = Scenarios.run("pp-tax", s -> Scenarios.data(s, "pm_purpricelist", 1).put("createtime", "2024-03-01 10:00:00"));
        assertEquals(List.of("价格明细第2行，“创建时间”未在税率“V8”的有效日期范围内。"), Scenarios.texts(result));
    }
}
