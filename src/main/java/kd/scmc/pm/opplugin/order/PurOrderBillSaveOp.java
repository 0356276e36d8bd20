/*
 * Prepares a purchase order save. It loads the creation-type and virtual-bill fields and registers
 * two validators. Before the save transaction runs, it fills blank plan units on the delivery-plan
 * rows of API-created bills with the unit of their parent material entry. The "billcretype" key is
 * requested here because apiSetDeliverUnit reads it from the loaded entities.
 */
package kd.scmc.pm.opplugin.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.mpscmm.msbd.changemodel.validator.SrcBillSaveChangeStatusValidator;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.validation.order.BillOrderApiDataValidator;

public class PurOrderBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("isvirtualbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // 来源变更状态 校验
        e.addValidator(new SrcBillSaveChangeStatusValidator());
        e.addValidator(new BillOrderApiDataValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Runs before the operation transaction, so the defaulted plan units are already on the
        // entities when the save executes.
        this.apiSetDeliverUnit(e.getDataEntities());
    }


    /**
     * API 创建的单据：交货计划未填计划单位时，取分录的单位
     */
    private void apiSetDeliverUnit(DynamicObject[] bills) {

        // A null or empty batch has nothing to fill and returns quietly.
        if (bills == null || bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            String billCreType = bill.getString("billcretype");
            // Only bills whose creation type BillImportHelper.isAPI accepts are changed; all other
            // bills keep their delivery rows as entered.
            if (BillImportHelper.isAPI(billCreType)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
                if (entries == null) {
                    continue;
                }
                for (DynamicObject entry : entries) {
                    DynamicObject unit = entry.getDynamicObject("unit");
                    // An entry without a unit has nothing to copy, so its delivery rows stay as
                    // they are.
                    if (unit == null) {
                        continue;
                    }
                    DynamicObjectCollection deliverEntries = entry.getDynamicObjectCollection("purbillentry_deliver");

                    if (deliverEntries == null) {
                        continue;
                    }
                    for (DynamicObject deliverEntry : deliverEntries) {
                        DynamicObject planUnit = deliverEntry.getDynamicObject("planunit");
                        // Only blank plan units are filled and set ones are kept. For example,
                        // with entry unit X and delivery rows whose plan units are null and Y, the
                        // first row becomes X and the second stays Y.
                        if (planUnit == null) {
                            deliverEntry.set("planunit", unit);
                        }
                    }
                }
            }
        }
    }
}
