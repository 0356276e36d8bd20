/*
 * Runs po-owner one bill at a time: bill 1 has a supplier owner that differs from the order
 * supplier, and bill 2 has an org owner on row 3 unrelated to the receiving org or its company.
 */
package kd.scmc.pm.validation.core.order;

import static kd.scmc.pm.Scenarios.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class OwnerValidatorTest {

    @Test
    void supplierOwnerMustBeTheOrderSupplier() {
        assertEquals(List.of("物料明细第1行，货主与订货供应商应该一致。"),
                texts(run("po-owner", s -> s.putArray("bills").add(1))));
    }

    /** Receiving org 100: related org 200 and its company 150 pass, 999 not; org 101 has no 10-05 relation. */
    @Test
    void orgOwnerMustBeRelatedToTheReceivingOrgOrItsCompany() {
        assertEquals(List.of("物料明细第3行，货主不是满足条件的核算组织。"),
                texts(run("po-owner", s -> s.putArray("bills").add(2))));
    }
}
