/*
 * Prepares the purchase application bill's submit operation: it loads the entry collection and its
 * quantity and base quantity fields, then adds PurApplyBillSubmitValidator, which can then read
 * them when it checks the submitted bills.
 */
package kd.scmc.pm.opplugin.apply;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.validation.apply.PurApplyBillSubmitValidator;

/**
 * 采购申请单提交操作插件
 **/
public class PurApplyBillSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PurApplyBillSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("qty"); // 数量
        // Base quantity and the billentry collection are loaded together with qty so that the
        // validator sees entry-level values.
        keys.add("baseqty");
        keys.add("billentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PurApplyBillSubmitValidator());
    }
}
