/*
 * After a purchase application change bill is confirmed under the bizvalid operation, it writes
 * the change back to the source bill. Each change bill is reloaded in full, and its source bill is
 * found through sourcebillentity and sourcebillid. When the delete-line parameter is enabled, the
 * writable entry properties of cancelled change rows are copied onto the matching source rows. The
 * status sync extension then runs, and the source bill is saved through the change model for this
 * operation's entity.
 */
package kd.scmc.pm.opplugin.apply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.custom.ext.bizextplugin.XSPurApplySynApplyStatusImpl;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.sdk.scmc.pm.extpoint.IXPurApplyCasePlugin;

public class XPurApplyBillActiveOp extends AbstractOperationServicePlugIn{

    private static final Log logger = LogFactory.getLog(XPurApplyBillActiveOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        // 以下是单据头字段
        keys.add("billno");
        keys.add("org");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Other operations that share this plugin pass through without any write-back.
        if (!"bizvalid".equals(e.getOperationKey())) {
            return;
        }

        if(CommonUtils.isNull(e.getDataEntities())){
            return;
        }

        DynamicObject[] bills = e.getDataEntities();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            if (bill == null) {
                continue;
            }
            // The bill is reloaded because only billno and org were added to the prepared fields,
            // while sourcebillentity and the entry fields are needed below.
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
            String sourceBillEntity = bill.getString("sourcebillentity");
            Long sourceBillId = bill.getLong("sourcebillid");
            if(sourceBillId == null || sourceBillEntity == null){
                // 源单为空
                continue;
            }
            // A source bill that cannot be loaded is skipped, and that change bill gets no
            // write-back or status sync.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillEntity);
            // 源单不存在
            if (CommonUtils.isNull(srcBill)) {
                continue;
            }

            DynamicObjectCollection billEntry = srcBill.getDynamicObjectCollection("billentry");
            //是否启用删除行
            Boolean deleteLine = BillParameterHelper.getIsEnableDeleteLine(bill.getDynamicObjectType().getName());
            // A null parameter is treated as disabled, so cancelled rows are then not copied back.
            if(deleteLine != null && deleteLine){
                DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
                // Only properties the change model allows to be written back on billentry are
                // copied.
                String[] enableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), "billentry");
                for(DynamicObject xRow : xBillEntry){

                    String entryChangeType = xRow.getString("entrychangetype");
                    // Only rows with the cancel change type are copied; rows with other change
                    // types are not handled in this loop.
                    if(ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)){
                        for(DynamicObject row : billEntry){
                            // A cancelled row is matched to the source row whose id equals its
                            // entrysrcid, and the search stops at the first match, so a row with
                            // no match changes nothing.
                            if(row.getLong("id") == xRow.getLong("entrysrcid")){
                                for(String entryProperty : enableEntryPropertys){
                                    row.set(entryProperty, xRow.get(entryProperty));
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // 同步申请方相关单据状态
            PluginProxy<IXPurApplyCasePlugin> pluginProxy = PluginProxy.create(new XSPurApplySynApplyStatusImpl(), IXPurApplyCasePlugin.class, "SCMC_PM_XSPURAPPLYBILL_ACTIVE_SYNCSTATUS", null);
            // XSPurApplySynApplyStatusImpl is the default implementation, which a registered
            // extension for this scenario key can replace.
            pluginProxy.callReplaceIfPresent(service -> service.activeSynApplyBillStatus(srcBill));
            // 变更反写原单
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billEntityType.getName());// 获取变更方案对象
            // The source bill is saved even when no rows were copied, so the status sync changes
            // are also saved.
            UpBillEnableWBSaveHelper.saveSrcBills(changeModel, srcBill.getDataEntityType().getName(), new DynamicObject[]{srcBill});
            logger.info("采购申请，二次定版成功.");
        }
    }

}
