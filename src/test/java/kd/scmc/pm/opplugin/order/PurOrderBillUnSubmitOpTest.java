/*
 * Runs the po-unsubmit scenario and checks that unsubmitting bill 1 raises no message and still
 * operates on it.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class PurOrderBillUnSubmitOpTest {

    @Test
    void unsubmitRunsAndSavesTheBill() {
        JsonNode r = run("po-unsubmit");
        assertEquals(List.of(), texts(r));
        assertEquals("[1]", r.path("operated").toString());
    }
}
