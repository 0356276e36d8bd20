/*
 * Calls ProfitCenterValidator.checkProfit directly on two orders from the po-profit scenario, not
 * through an operation run. Store.load must come first so that the metadata and business-data
 * helpers read that scenario's records.
 */
package kd.scmc.pm.validation.order;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.pm.Scenarios;

class ProfitCenterValidatorTest {

    /**
     * Org 100 has profit centres enabled: an org-owned row needs both centres, a supplier-owned row the
     * counterpart one. Org 101 has them disabled.
     */
    @Test
    void checkProfitThrowsOneMessageForRowsLackingARequiredProfitCentre() {
        Store.load(Scenarios.load("po-profit"));
        MainEntityType type = MetadataServiceHelper.getDataEntityType("pm_purorderbill");
        DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[] {1L, 2L}, type);
        // All faults come in one exception, one line per fault, each ending in CRLF, and a closing
        // line says both centres are required.
        KDBizException e = assertThrows(KDBizException.class, () -> ProfitCenterValidator.checkProfit(bills, type));
        assertEquals("PO-1：第2行物料启用利润中心，利润中心不允许为空。\r\n"
                + "PO-1：第3行物料启用利润中心，对方利润中心不允许为空。\r\n"
                + "PO-1：启用利润中心，利润中心、对方利润中心字段为必录，请检查配置。\r\n", e.getMessage());
        // Bill 2 alone passes, so every message above comes from PO-1.
        assertDoesNotThrow(() -> ProfitCenterValidator.checkProfit(new DynamicObject[] {bills[1]}, type));
    }
}
