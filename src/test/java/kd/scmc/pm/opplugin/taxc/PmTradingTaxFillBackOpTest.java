/*
 * Runs the ap-tax scenario, which fills tax amounts from taxc_record entries back onto purchase
 * order 1. It checks the row amounts, header totals and pay plan that follow from them. The cases
 * are a tax-inclusive order, a tax-exclusive one with exchange type B, and a row with mixed rates.
 */
package kd.scmc.pm.opplugin.taxc;

import static kd.scmc.pm.Scenarios.data;
import static kd.scmc.pm.Scenarios.record;
import static kd.scmc.pm.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PmTradingTaxFillBackOpTest {

    /** The values of the fields, in order, as "a b c". */
    private static String values(JsonNode node, String... fields) {
        StringBuilder b = new StringBuilder();
        for (String field : fields) {
            b.append(' ').append(node.path(field).decimalValue().stripTrailingZeros().toPlainString());
        }
        return b.substring(1);
    }

    @Test
    void taxInclusiveKeepsAmountAndTax() {
        JsonNode bill = record(run("ap-tax"), "pm_purorderbill", 1);
        // row 1: tax 10 + 2 from its records; row 2 has no record and keeps its tax
        assertEquals("12 101 113 202 24 226 13", values(bill.at("/billentry/0"),
                "taxamount", "amount", "amountandtax", "curamount", "curtaxamount", "curamountandtax", "taxrate"));
        assertEquals("26 200 226", values(bill.at("/billentry/1"), "taxamount", "amount", "amountandtax"));
        // The header sums the rows: amounts 101 + 200 = 301, taxes 12 + 26 = 38 and totals 113 +
        // 226 = 339.
        assertEquals("301 38 339", values(bill, "totalamount", "totaltaxamount", "totalallamount"));
        // The two pay rows split the total 339 as 101.7 and 237.3, which is 30 % and 70 %.
        assertEquals("101.7 237.3", values(bill.at("/purbillentry_pay/0"), "payamount") + " "
                + values(bill.at("/purbillentry_pay/1"), "payamount"));
    }

    @Test
    void taxExclusiveIndirectRateKeepsAmountAndRecalculatesPayPlan() {
        JsonNode bill = record(run("ap-tax", s -> data(s, "pm_purorderbill", 1).put("istax", false).put("exchangetype", "B")),
                "pm_purorderbill", 1);
        assertEquals("12 100 112 50 6 56", values(bill.at("/billentry/0"),
                "taxamount", "amount", "amountandtax", "curamount", "curtaxamount", "curamountandtax"));
        assertEquals("338", values(bill, "totalallamount"));
        // The same 30 % and 70 % split of the lower total 338 gives 101.4 and 236.6.
        assertEquals("101.4 236.6", values(bill.at("/purbillentry_pay/0"), "payamount") + " "
                + values(bill.at("/purbillentry_pay/1"), "payamount"));
    }

    @Test
    void multiRateRowLosesItsRate() {
        JsonNode bill = record(run("ap-tax", s -> data(s, "taxc_record", 92).put("taxrate", 9)), "pm_purorderbill", 1);
        assertEquals("12", values(bill.at("/billentry/0"), "taxamount"));
        assertTrue(bill.at("/billentry/0/taxrate").isNull());
        assertTrue(bill.at("/billentry/0/taxrateid").isNull());
    }
}
