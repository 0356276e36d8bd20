/*
 * Applies a batch change bill to its source purchase application bills when the change takes
 * effect. Selected change entries are grouped by their source bill id and source entry id. The
 * source bills are loaded in groups of 100 ids and cloned to keep the pre-change state for the
 * change log. modifySrcBills then writes the new quantities and required date into the source
 * entries and raises each bill's version. After that, the status sync extension and a
 * customization plugin may adjust the bills, and each group is saved in its own new transaction
 * together with the change log and the change bill.
 */
package kd.scmc.pm.opplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.PartitionUtils;
import kd.scmc.pm.business.custom.ext.bizextplugin.XSPurApplySynApplyStatusImpl;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.PurApplyBillHelper;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.validation.apply.BatXPurApplyBillSrcBillValidator;
import kd.sdk.scmc.pm.extpoint.IPurBatChangeCasePlugin;
import kd.sdk.scmc.pm.extpoint.IXPurApplyCasePlugin;

/**
 * 采购申请单批量变更生效逻辑
 *
 */
public class BatXPurApplyBillValidOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(BatXPurApplyBillValidOp.class);
    /**
     * Source bill properties added to the change model's write-back fields; the joined list is
     * built in beginOperationTransaction.
     */
    private static final String[] neededProps = new String[] { "istax", "currency", "qty", "price", "auxunit","priceandtax", "taxrateid", "material", "taxrate", "amount", "taxamount", "amountandtax","totalallamount", "changer", "changestatus", "changedate", "version" };
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("org");
        e.getFieldKeys().add("changedate");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("afterqty");
        e.getFieldKeys().add("afterbaseqty");

        e.getFieldKeys().add("xsbillid");
        e.getFieldKeys().add("xsbillentryid");
        e.getFieldKeys().add("changestatus");
        e.getFieldKeys().add("afterreqdate");

        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("material");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BatXPurApplyBillSrcBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try{

            // When the selection is null or empty, every change entry is processed; otherwise only
            // entries whose primary key is selected.
            Set<Long> selectRows = BatXBillHelper.getSelectRows(this.getOption());
            DynamicObject[] bills = e.getDataEntities();
            if (bills == null || bills.length == 0) {
                return;
            }

            // 获取变更方案对象
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4BatchXBill(billEntityType.getName());
            if(changeModel==null){
                throw new KDBizException(ResManager.loadKDString("未找到可用的变更方案。", "BatXPurOrderBillValidOp_2", "scmc-pm-opplugin",new Object[0]));
            }
            // 获取原单需要反写的字段
            String props = BatXBillHelper.getSrcFieldsByChangeModel(changeModel);
            // The props string is extended here and by the customization plugin, but nothing later
            // in beginOperationTransaction reads it.
            props =  String.join(",", props, String.join(",", neededProps));
            try {
                PluginProxy<IPurBatChangeCasePlugin> pluginProxy = PluginProxy.create(
                        null, IPurBatChangeCasePlugin.class,
                        "SCMC_PM_PURAPPLYBCBILL_ACTIVE_MODIFYSRCBILL", null);
                // The proxy has no default implementation, so results can be empty; only the first
                // returned property list is appended.
                List<List<String>> results = pluginProxy.callReplace(service -> service.addSrcBillProps());

                // 追加客户化插件提供的上游单属性
                if (results != null && results.size() > 0) {
                    props = String.join(",", props, String.join(",", results.get(0)));
                }
            } catch (Exception exception) {
                String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。", "BatXPurOrderBillValidOp_3", "scmc-pm-opplugin", new Object[0]);
                msg = String.format(msg,"SCMC_PM_PURAPPLYBCBILL_ACTIVE_MODIFYSRCBILL");
                String msgTotal = new StringBuilder(msg).append(exception.getMessage()).toString();
                log.info(msgTotal);

                throw new KDBizException(msgTotal);
            }
            Map<Long, DynamicObject> changeEntryMap = new HashMap(8);
            Set<Long> srcBillIds = new HashSet(8);
            for (DynamicObject bill : bills) {
                // Both collections are reused across bills, so they are cleared to keep one bill's
                // source ids and entries out of the next.
                changeEntryMap.clear();
                srcBillIds.clear();

                // 将变更单的修订数据收集起来
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");

                if(entrys != null){
                    for(DynamicObject entry: entrys){
                        // A selection that is neither null nor empty filters entries by their own
                        // primary key, not by the source entry id.
                        if (selectRows != null&& selectRows.size() != 0 && !selectRows.contains(entry.getPkValue())) {
                            continue;
                        }
                        long srcBillId = entry.getLong("xsbillid");
                        if(srcBillId != 0){
                            srcBillIds.add(srcBillId);
                        }

                        long srcBillEntryId = entry.getLong("xsbillentryid");
                        if(srcBillEntryId != 0){
                            // Keyed by source entry id so modifySrcBills can match a source bill
                            // entry by its primary key; when two change entries share a source
                            // entry, the later one wins.
                            changeEntryMap.put(srcBillEntryId, entry);
                        }
                    }
                }

                // 获取变更人
                DynamicObject user = bill.getDynamicObject("creator");
                List<Long> srcBillIdList = new ArrayList<>(srcBillIds);
                // Source bills are loaded and saved 100 ids at a time; for example, 250 ids give
                // three groups of 100, 100 and 50.
                List<List<Long>> sidPartitions = PartitionUtils.partition(srcBillIdList, 100);
                for(List<Long> sids : sidPartitions){
                    // 1、加载原单
                    DynamicObject[] sbills = BusinessDataServiceHelper.load(sids.toArray(), MetadataServiceHelper.getDataEntityType("pm_purapplybill"));

                    // 1.1、备份原始原采购申请单，用于记录变更日志
                    List<DynamicObject> cloneBills = new ArrayList<>(sbills.length);
                    for (DynamicObject srcBill : sbills) {
                        // The clones must be taken before modifySrcBills runs, because
                        // recChangeLog compares them with the modified bills.
                        cloneBills.add((DynamicObject) new CloneUtils(false, false).clone(srcBill));
                    }

                    // 2、修改采购申请单
                    modifySrcBills(sbills, changeEntryMap, user);
                    // 同步申请方相关单据状态
                    List<DynamicObject> srcBills = Arrays.asList(sbills);
                    for(DynamicObject srcBill : srcBills){
                        // Runs the sync extension, with XSPurApplySynApplyStatusImpl as the
                        // default implementation, once for each modified source bill.
                        PluginProxy<IXPurApplyCasePlugin> pluginProxy = PluginProxy.create(new XSPurApplySynApplyStatusImpl(), IXPurApplyCasePlugin.class, "SCMC_PM_XSPURAPPLYBILL_ACTIVE_SYNCSTATUS", null);
                        pluginProxy.callReplaceIfPresent(service -> service.activeSynApplyBillStatus(srcBill));
                    }
                    // 3、客户化插件修改原单
                    try {
                        PluginProxy<IPurBatChangeCasePlugin> pluginProxy = PluginProxy.create(
                                null, IPurBatChangeCasePlugin.class,
                                "SCMC_PM_PURAPPLYBCBILL_ACTIVE_MODIFYSRCBILL", null);

                        // A fresh effectively-final reference is needed because srcBills is
                        // reassigned below and the lambda cannot capture it.
                        List<DynamicObject> finalSrcBills = srcBills;
                        Set<Long> selectEntryIds = changeEntryMap.keySet();
                        List<List<DynamicObject>> results = pluginProxy.callReplace(service -> service.modifySrcBills(finalSrcBills, selectEntryIds));

                        if (results != null && results.size() > 0) {
                            // When several plugins answer, the list from the last one replaces the
                            // bills to save, so a plugin may return a different list.
                            srcBills = results.get(results.size() - 1);// 只允许使用最后一个
                        }
                    } catch (Exception exception) {
                        String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。", "BatXPurOrderBillValidOp_3", "scmc-pm-opplugin", new Object[0]);
                        msg = String.format(msg,"SCMC_PM_PURAPPLYBCBILL_ACTIVE_MODIFYSRCBILL");
                        String msgTotal = new StringBuilder(msg).append(exception.getMessage()).toString();
                        log.info(msgTotal);
                        throw new KDBizException(msgTotal);
                    }

                    // 4、保存单据
                    TXHandle tx = TX.requiresNew();
                    try {
                        // 4.1、记录单据变更日志
                        BatXBillHelper.recChangeLog(cloneBills, srcBills, bill); // 记录上下游变更日志

                        // 4.2、回写上游单据
                        if (srcBills != null && srcBills.size() > 0) {
                            // Saving goes through the change model helper using the
                            // pm_purapplybill entity name; an empty or null list skips the source
                            // save.
                            UpBillEnableWBSaveHelper.saveSrcBills(changeModel, "pm_purapplybill", srcBills.toArray(new DynamicObject[0]));
                        }

                        // 4.3、更新变更单
                        SaveServiceHelper.save(new DynamicObject[]{ bill });
                    } catch (Exception e1) {
                        tx.markRollback();
                        throw e1;
                    } finally {
                        if (tx != null) {
                            tx.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure in the method, including the ones already wrapped above, is logged and
            // rethrown with the generic failure text prefixed.
            log.error(ex);
            String expMsg = ResManager.loadKDString("生效失败。", "BatXPurOrderBillValidOp_4", "scmc-pm-opplugin",	new Object[0]);
            StringBuilder builder = new StringBuilder();
            builder.append(expMsg);
            builder.append("\r\n");
            builder.append(ex.getMessage());
            throw new KDBizException(builder.toString());
        }
    }

    /**
     * Updates each source entry that has a material with a master record and a matching change
     * entry, then recomputes bill totals and moves the header to the changed state with a new
     * version.
     */
    private void modifySrcBills(DynamicObject[] sbills, Map<Long, DynamicObject> changeEntryMap, DynamicObject user) {
        for (DynamicObject srcBill : sbills) {
            DynamicObjectCollection entrys = srcBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                if (masterMaterial == null) {
                    continue;
                }

                // Entries that are not in the current bill's change set keep their values, but the
                // header is still updated for every loaded bill.
                DynamicObject changeEntry = changeEntryMap.get(entry.getPkValue());
                if (changeEntry == null) {
                    continue;
                }

                // Quantity and base quantity are copied as is, so a null after-value is written as
                // null.
                BigDecimal qty = changeEntry.getBigDecimal("afterqty");
                BigDecimal baseQty = changeEntry.getBigDecimal("afterbaseqty");
                entry.set("qty", qty);
                entry.set("baseqty", baseQty);
                entry.set("reqdate",changeEntry.get("afterreqdate"));// 更新交货日期

                // 按单位换算方向由基本数量计算辅助数量
                String unitConvertDir = masterMaterial.getString("unitconvertdir");
                DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                DynamicObject auxUnit = entry.getDynamicObject("auxunit");
                // The auxiliary quantity is recomputed from the new base quantity only when an
                // auxiliary unit exists and the material converts in a direction that includes the
                // auxiliary unit; otherwise auxqty keeps its old value.
                if (auxUnit != null && (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))) {
                    BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), baseUnit, baseQty, auxUnit);
                    entry.set("auxqty", auxQty);
                }
                changeEntry.set("changestatus", BatChangeStatusEnum.VALID.getValue());
            }
            // Totals are recalculated after all entry quantities are set, so amounts reflect the
            // new quantities.
            PurApplyBillHelper.calcAllAmount(srcBill);
            srcBill.set("changer", user);// 设置变更人信息
            srcBill.set("changedate", TimeServiceHelper.now());
            String version = srcBill.getString("version");
            // Empty, "0", "0.x" and "1.x" versions all restart at 1, so "1.3" becomes 2 after the
            // increment and "4" becomes 5.
            if (version == null || version.length() == 0 || version.equals("0") || version.startsWith("0.") || version.startsWith("1.")) {
                version = "1";
            }
            int newVersion = 1;
            try {
                // A non-integer such as "2.5" fails to parse, leaves newVersion at 1 and logs a
                // warning, so the bill is saved with version "1".
                newVersion = Integer.parseInt(version) + 1;
            } catch (NumberFormatException ee) {
                log.warn(ee);
            }
            srcBill.set("version", String.valueOf(newVersion));
            srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());// 表头单据级
        }
    }
}
