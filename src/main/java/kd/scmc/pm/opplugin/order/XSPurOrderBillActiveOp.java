/*
 * Handles activation of a purchase order change bill. Before the transaction, it passes the bill
 * IDs to the IXPurOrderCasePlugin extension point. At the end of a bizvalid operation, it reloads
 * each change bill and its source. When line deletion is enabled, it clears the source's payment
 * plan for a zero total and copies writeback-enabled fields of cancelled rows onto the matching
 * source rows. It then lets the status sync run and saves the source through the change model. A
 * second pass then compares the distinct sources and fires their events.
 */
package kd.scmc.pm.opplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.custom.ext.bizextplugin.XSPurOrderSynOrderStatusImpl;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.validation.order.XSPurOrderBillChangePrePayRateValidator;
import kd.sdk.scmc.pm.extpoint.IXPurOrderCasePlugin;

public class XSPurOrderBillActiveOp extends AbstractOperationServicePlugIn {
  //	业务校验
  private static final String BIZVALID = "bizvalid";
  private static final Log logger = LogFactory.getLog(XSPurOrderBillActiveOp.class);

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("isprepay");
    e.getFieldKeys().add("payamount");
    e.getFieldKeys().add("payrate");
    e.getFieldKeys().add("payentrysrcid");
    e.getFieldKeys().add("purbillentry_pay");
    e.getFieldKeys().add("pretimepoint");
    e.getFieldKeys().add("totalallamount");
    e.getFieldKeys().add("changebillno");
  }

  /**
   * Registers the prepay-rate change validator for this operation.
   */
  @Override

  public void onAddValidators(AddValidatorsEventArgs e) {
    // 新增变更预付百分比 校验
    e.addValidator(new XSPurOrderBillChangePrePayRateValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // The extension point is created without a default implementation and keyed by the sync-bill
    // scene.
    PluginProxy<IXPurOrderCasePlugin> pluginProxy = PluginProxy.create(null,
        IXPurOrderCasePlugin.class, "SCMC_PM_XSPURORDERBILL_ACTIVE_SYNCBILL", null);
    DynamicObject[] bills = e.getDataEntities();
    List<Long> billIDS = new ArrayList<>(bills.length);
    // Each primary key is cast to Long, so every bill's pk must be a Long.
    for (DynamicObject bill : bills) {
      billIDS.add((Long) bill.getPkValue());
    }

    // Extensions get all IDs in one call, together with the change bill entity name from the
    // inherited billEntityType.
    pluginProxy.callReplace(plugin -> plugin.activeSynBillInfo(billIDS, billEntityType.getName()));

  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    // 校验是否为二次定版成功,若成功则将采购变更单回写到源单

    if (XSPurOrderBillActiveOp.BIZVALID.equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
      DynamicObject[] bills = e.getDataEntities();
      for (DynamicObject bill : bills) {
        // 重新加载变更单
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
            bill.getDynamicObjectType().getName());
        // The reloaded copy is read from storage rather than taken from the prepared field keys,
        // so the source reference and entry rows come from storage.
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
        // Both the amount clearing and the cancel write-back depend on the line-deletion parameter
        // of pm_xspurorderbill. When it is off or null, only the status sync and the save below
        // apply.
        Boolean deleteLine = BillParameterHelper.getIsEnableDeleteLine("pm_xspurorderbill");
        if (deleteLine != null && deleteLine) {
          // 若变更单的金额为0，则清空源单的付款计划相关的字段的数据
          BigDecimal totalAllAmount = bill.getBigDecimal("totalallamount");
          // A null total counts as zero, and compareTo makes 0.00 match too. For example, a total
          // of 0.00 removes every payment plan row of the source.
          if (totalAllAmount == null || BigDecimal.ZERO.compareTo(totalAllAmount) == 0) {
            DynamicObjectCollection purBillEntryPay =
                    srcBill.getDynamicObjectCollection("purbillentry_pay");
            // Removes from the last index down, so the remaining indices stay valid while the
            // collection shrinks.
            for (int i = purBillEntryPay.size() - 1; i >= 0; i--) {
              purBillEntryPay.remove(i);
            }
          }

          DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
          // Only properties the change model marks as writable back on billentry are copied.
          String[] enableEntryPropertys = ChangeModelHelper
              .getCanWritebackProperty(bill.getDynamicObjectType(), "billentry");

          for (DynamicObject xRow : xBillEntry) {
            String entryChangeType = xRow.getString("entrychangetype");
            if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
              for (DynamicObject row : billEntry) {
                // A change row points at its source row through entrysrcid. The first source row
                // with that id takes the values, and the search stops there.
                if (row.getLong("id") == xRow.getLong("entrysrcid")) {
                  for (String entryProperty : enableEntryPropertys) {
                    row.set(entryProperty, xRow.get(entryProperty));
                  }
                  // 清空取消行的交货计划明细
                  DynamicObjectCollection deliverPlan =
                      row.getDynamicObjectCollection("purbillentry_deliver");
                  // The cancelled source row also loses all of its delivery plan rows, again
                  // removed from the end.
                  for (int i = deliverPlan.size() - 1; i >= 0; i--) {
                    deliverPlan.remove(i);
                  }
                  break;
                }
              }
            }
          }

        }

        // 更新源单状态
        PluginProxy<IXPurOrderCasePlugin> pluginProxy =
            PluginProxy.create(new XSPurOrderSynOrderStatusImpl(), IXPurOrderCasePlugin.class,
                "SCMC_PM_XSPURORDERBILL_ACTIVE_SYNCSTATUS", null);
        // The status sync works on the in-memory source before the save below, so whatever it sets
        // is saved with the write-back.
        pluginProxy.callReplaceIfPresent(plugin -> plugin.activeSynOrderBillStatus(srcBill));

        // The change model is looked up by the change bill entity and used to save the modified
        // source as a one-element array.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billEntityType.getName());
        UpBillEnableWBSaveHelper.saveSrcBills(changeModel, srcBill.getDataEntityType().getName(),
            new DynamicObject[] {srcBill});
        XSPurOrderBillActiveOp.logger.info("采购订单，二次定版成功.");
      }
    }

    // 业务校验时，对源单比较并执行事件

    if (XSPurOrderBillActiveOp.BIZVALID.equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
      // A set is used, so bills sharing a source are compared once, and null or zero IDs are
      // skipped. For example, sources 101, 101 and 0 give {101}.
      HashSet<Long> srcBillIds = new HashSet<Long>(10);
      // Only the first non-blank source entity is kept and passed with every ID, so all bills are
      // taken to share one source entity type.
      String srcEntity = null;
      // This pass reads the operation's own data entities, not the reloaded copies.
      for (DynamicObject bill : e.getDataEntities()) {
        String sourceBillEntity = bill.getString("sourcebillentity");
        Long sourceBillId = bill.getLong("sourcebillid");
        if (StringUtils.isBlank(srcEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
          srcEntity = sourceBillEntity;
        }
        if (sourceBillId != null && sourceBillId != 0L) {
          srcBillIds.add(sourceBillId);
        }
      }
      // Runs only after the loop above has saved every source, with the operation's options passed
      // through.
      PurOrderBillHelper.compareAndExcuteEvent(srcBillIds, srcEntity, getOption());

    }
  }
}
