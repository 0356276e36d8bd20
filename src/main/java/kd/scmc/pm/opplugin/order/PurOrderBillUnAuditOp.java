/*
 * Prepares a purchase order unaudit. It loads the material entries, their row-terminate status and
 * the virtual-bill flag, then registers a pushed-order validator and a row-terminate validator
 * after any the base class adds.
 */
package kd.scmc.pm.opplugin.order;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.pm.validation.order.PurOrderPushedValidator;
import kd.scmc.pm.validation.tpl.RowTerminateValidator;

/**
 * @Description:采购订单--反审核操作
 */
public class PurOrderBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 预加载逻辑
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("rowterminatestatus");
        keys.add("isvirtualbill");

    }

    /**
     * 校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base validators are registered first, and this plugin's two are appended after them.
        super.onAddValidators(e);

        // 采购单下推后不允许反审核
        e.addValidator(new PurOrderPushedValidator());

        // 行终止状态校验
        e.addValidator(new RowTerminateValidator());


    }


}
