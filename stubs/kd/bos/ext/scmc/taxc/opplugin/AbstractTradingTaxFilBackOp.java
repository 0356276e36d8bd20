// Stand-in for the host's tax extension: the tax fill-back operation in its plainest form. For each bill it
// reads the bill's tax records (store entity "taxc_record": bizbillid, bizbillentryid, taxrate, taxamount),
// lets the plug-in synchronise the tax amounts, writes the fill-back values onto the entries and calls the
// extension hook; the operation then saves the bill.
package kd.bos.ext.scmc.taxc.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractTradingTaxFilBackOp extends AbstractOperationServicePlugIn {

    private static final String ENTRY = "billentry";

    protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entry, List<DynamicObject> records);

    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            List<DynamicObject> records = Arrays.asList(BusinessDataServiceHelper.load("taxc_record", "",
                    new QFilter("bizbillid", "=", bill.getPkValue()).toArray()));
            TaxcRecordFillBack fillBack = synchTaxAmount(bill, ENTRY, records);
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                Map<String, Object> values = fillBack.getEntryValues().get(row.getLong("id"));
                if (values != null) {
                    values.forEach(row::set);
                }
            }
            executeFillBackExt(bill, bill);
        }
    }
}
