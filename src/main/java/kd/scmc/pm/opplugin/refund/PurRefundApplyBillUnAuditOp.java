/*
 * Unaudit operation plugin for the refund-apply bill. It loads the entry collection with its
 * row-terminate status and registers a pushed-bill validator and a row-terminate validator for the
 * unaudit.
 */
package kd.scmc.pm.opplugin.refund;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.pm.validation.refund.PurRefundApplyPushedValidator;
import kd.scmc.pm.validation.tpl.RowTerminateValidator;

public class PurRefundApplyBillUnAuditOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base field list is prepared first, and the entry keys are added on top of it.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("rowterminatestatus");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators are added after the base class has registered its own.
        e.addValidator(new PurRefundApplyPushedValidator());
        e.addValidator(new RowTerminateValidator());
    }
}
