/*
 * Runs the ap-accept scenario and compares each pm_purreceivebill record before and after the run.
 * Only the first bill must have its numbers turned negative; the other two must keep theirs.
 */
package kd.scmc.pm.opplugin.accept;

import static kd.scmc.pm.Scenarios.load;
import static kd.scmc.pm.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurAcceptInverseBillOpTest {

    @Test
    void onlyRedBizTypesAreNegated() {
        JsonNode before = load("ap-accept").path("data").path("pm_purreceivebill");
        JsonNode after = run("ap-accept").path("data").path("pm_purreceivebill");
        // bill 1 is of type 1122; bill 2 of another type, bill 3 of none
        for (int i = 0; i < 3; i++) {
            // Records are paired by position, so the scenario's order of bills matters.
            check(before.get(i), after.get(i), i == 0);
        }
    }

    /** Every number but the ids: -|x| on a red bill, as it was on the others. */
    private static void check(JsonNode before, JsonNode after, boolean red) {
        before.fields().forEachRemaining(f -> {
            JsonNode value = f.getValue();
            // Arrays are descended element by element; nested objects outside arrays are not
            // checked.
            for (int i = 0; value.isArray() && i < value.size(); i++) {
                check(value.get(i), after.path(f.getKey()).get(i), red);
            }
            if (value.isNumber() && !"id".equals(f.getKey())) {
                // Example: 5 and -5 both become -5 on the red bill and stay as they were on the
                // others. The field name serves as the assertion message.
                assertEquals(red ? -Math.abs(value.asDouble()) : value.asDouble(), after.path(f.getKey()).asDouble(), f.getKey());
            }
        });
    }
}
