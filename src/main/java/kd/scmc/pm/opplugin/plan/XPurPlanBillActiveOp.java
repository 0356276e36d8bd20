/*
 * Writes an activated purchase plan change bill back to its source plan at the end of a bizvalid
 * operation. Each non-null change bill is reloaded and its source loaded. When line deletion is
 * enabled for pm_xpurplanbill, writeback-enabled fields of cancelled change rows are copied onto
 * their source rows. The source is then saved through the change model found for this change bill
 * entity.
 */
package kd.scmc.pm.opplugin.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;

public class XPurPlanBillActiveOp extends AbstractOperationServicePlugIn {
  private static final Log logger = LogFactory.getLog(XPurPlanBillActiveOp.class);

  @Override

  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    // 校验是否为二次定版成功,若成功则将采购变更单回写到源单

    if ("bizvalid".equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
      DynamicObject[] bills = e.getDataEntities();
      for (DynamicObject bill : bills) {
        // Null entries in the batch are skipped before the reload, which would otherwise
        // dereference them.
        if (bill == null) {
          continue;
        }
        // 重新加载变更单
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
            bill.getDynamicObjectType().getName());
        // The reloaded copy is read from storage, so the source reference and entry rows are
        // present here.
        String sourceBillEntity = bill.getString("sourcebillentity");
        Long sourceBillId = bill.getLong("sourcebillid");
        if (sourceBillId == null || sourceBillEntity == null) {
          continue;
        }

        // 获取单据源
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillEntity);
        if (CommonUtils.isNull(srcBill)) {
          continue;
        }
        DynamicObjectCollection billEntry = srcBill.getDynamicObjectCollection("billentry");
        // When the parameter is off or null, no rows are copied, but the source is still saved
        // below.
        Boolean deleteLine = BillParameterHelper.getIsEnableDeleteLine("pm_xpurplanbill");
        if (deleteLine != null && deleteLine) {
          DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
          String[] enableEntryPropertys = ChangeModelHelper
              .getCanWritebackProperty(bill.getDynamicObjectType(), "billentry");
          // Only rows whose change type is CANCEL are written back, and only the properties the
          // change model allows on billentry.
          for (DynamicObject xRow : xBillEntry) {
            String entryChangeType = xRow.getString("entrychangetype");
            if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
              for (DynamicObject row : billEntry) {
                // The first source row whose id equals the change row's entrysrcid takes the
                // values. Unlike the purchase order activation, its delivery plan rows are kept.
                if (row.getLong("id") == xRow.getLong("entrysrcid")) {
                  for (String entryProperty : enableEntryPropertys) {
                    row.set(entryProperty, xRow.get(entryProperty));
                  }
                  break;
                }
              }
            }
          }
        }

        // The save runs once per source bill inside the loop.
        DynamicObject changeModel =
            ChangeModelHelper.getChangeModel4XBill(billEntityType.getName());
        UpBillEnableWBSaveHelper.saveSrcBills(changeModel, srcBill.getDataEntityType().getName(),
            new DynamicObject[] {srcBill});
        XPurPlanBillActiveOp.logger.info("采购计划，二次定版成功.");
      }
    }
  }
}
