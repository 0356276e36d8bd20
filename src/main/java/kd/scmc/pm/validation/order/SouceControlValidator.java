/*
 * Checks each purchase bill's lines against supplier source lists and order-quantity limits, and
 * adds error or warning messages to the bill. validate first loads two per-organization settings
 * in one batch: the check level and where quantity limits come from. For each bill that an
 * extension plugin does not opt out of, querySourceListInfo runs one query for all matching
 * source-list entries and fills a shared group-ancestor map. validateSourceControlAndPurBatch then
 * reads that map while resolving each line's source list by material, then group, then ancestor
 * group. After that, validatePurBatch compares the line's base quantity with maximum, minimum and
 * packing limits.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.scmc.pm.business.pojo.SourceListInfo;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.sdk.scmc.pm.extpoint.ISouceControlCasePlugin;

/**
 * Message levels come from the org's check level. A source-list miss on a material with source
 * control is always an Error. Quantity-limit messages are Warnings under "B" and Errors under any
 * other value, and they are skipped entirely under "A".
 */
public class SouceControlValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A call with no bills has nothing to validate.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        int exSize = dataEntities.length;
        // Distinct org ids are collected so parameters are loaded in one call for all bills. Bills
        // without an org are left out here and skipped again in the main loop.
        Set<Long> orgIds = new HashSet<>(10);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity data = dataEntities[i];
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                orgIds.add((Long) org.getPkValue());
            }
        }
        // If no bill has an org, every bill would fail the org check below, so the parameter load
        // is skipped.
        if (orgIds.isEmpty()) {
            return;
        }
        // The app parameters are read from cache for all collected orgs at once. They come back
        // keyed by org id as a string, one inner map of parameter values per org.
        AppParam appParam = new AppParam("/JJVO8XV9MVB", "02", null, 0L);
        Map<String, Map<String, Object>> allParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam,
                new ArrayList<>(orgIds));
        // key=orgId
        Map<Long, String> valiLevelMap = this.getParamByKey(orgIds, allParams, "purbatchcontrol", "A");// 批量控制， A提醒,B警告，C控制
        // The default "B" means limits come from the material's purchase info rather than the
        // source list.
        Map<Long, String> valiSourceMap = this.getParamByKey(orgIds, allParams, "batchcontrolsource", "B");// 批量控制来源(当批量控制不为提醒时生效)
        // A - 货源清单，其他 - 物料采购信息

        PluginProxy<ISouceControlCasePlugin> pluginProxy = PluginProxy.create(null, ISouceControlCasePlugin.class,
                "SCMC_PM_SOURCECONTROL", null);

        for (int i = 0; i < exSize; i++) {

            ExtendedDataEntity data = dataEntities[i];
            DynamicObject bill = data.getDataEntity();

            // 特殊业务
            List<Boolean> isValidateList = pluginProxy.callReplace(plugin -> plugin.isValidateSourceControl(bill));
            // The plugin may return nothing, or an empty or null first result; in each of those
            // cases the bill is validated. Only an explicit false skips it.
            if (isValidateList != null && !isValidateList.isEmpty() && isValidateList.get(0) != null) {
                boolean isValidateSourceControl = isValidateList.get(0);
                if (Boolean.FALSE.equals(isValidateSourceControl)) {
                    continue;
                }
            }

            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject supplier = bill.getDynamicObject("supplier");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

            // Bills missing an org, a supplier or any lines are skipped without a message.
            if (org == null || entrys == null || entrys.isEmpty() || supplier == null) {
                continue;
            }
            // validateLevel and valiSource can be null when the org had no entry in the loaded
            // parameters.
            Long orgId = (Long) org.getPkValue();// 组织 采购组织
            String validateLevel = valiLevelMap.get(orgId);
            String valiSource = valiSourceMap.get(orgId);
            // The ancestor map is fresh for each bill. querySourceListInfo fills it and
            // validateSourceControlAndPurBatch reads it, so the query must run first.
            Map<Long, List<Long>> ancestorMap = new HashMap<>(16);
            Map<String, SourceListInfo> sourceListInfoMap = this.querySourceListInfo(data, validateLevel, valiSource,
                    ancestorMap);

            this.validateSourceControlAndPurBatch(data, sourceListInfoMap, ancestorMap, validateLevel, valiSource);

        }

    }

    /**
     * Walks the lines with 1-based row numbers for messages. For each line it resolves at most one
     * source-list entry from the prebuilt map, reports a missing one when source control is on,
     * and always passes the result, possibly null, to the quantity check.
     */
    private void validateSourceControlAndPurBatch(ExtendedDataEntity data,
            Map<String, SourceListInfo> sourceListInfoMap, Map<Long, List<Long>> ancestorMap, String validateLevel,
            String valiSource) {

        DynamicObject bill = data.getDataEntity();
        DynamicObject org = bill.getDynamicObject("org");// 组织
        Long orgId = (Long) org.getPkValue();
        DynamicObject supplier = bill.getDynamicObject("supplier");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");// 物料明细
        for (int j = 0; j < entrys.size(); j++) {
            DynamicObject entry = entrys.get(j);
            DynamicObject material = entry.getDynamicObject("material");
            String entryChangeType = entry.getString("entrychangetype");// 申请变更类型
            // Cancelled lines take part in neither the source-list check nor the quantity check.
            if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
                continue;
            }
            SourceListInfo sourceListInfo = null;
            if (material != null) {
                boolean isapprovedsupplier = material.getBoolean("isapprovedsupplier");// 货源控制
                // Without source control and with level "A", there is neither a source-list
                // requirement nor a quantity check, so the line is done.
                if (!isapprovedsupplier && ("A".equals(validateLevel))) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");// 物料主数据
                if (master != null) {
                    Object masterPkValue = master.getPkValue();
                    // 取： 货源清单- 组织+物料+空+供应商  判断物料是否在货源清单中
                    String dimenKey = this.getDimenKey(orgId, (Long) masterPkValue, 0L, (Long) supplier.getPkValue());
                    sourceListInfo = sourceListInfoMap.get(dimenKey);
                    if (sourceListInfo == null) {
                        DynamicObject group = master.getDynamicObject("group");// 物料分组
                        if (group != null) {
                            Long materialGroupId = (Long) group.getPkValue();
                            // Group-type entries are stored with material id 0. A material in
                            // group 50 therefore tries "100_0_50_300".
                            dimenKey = this.getDimenKey(orgId, 0L, materialGroupId, (Long) supplier.getPkValue());
                            sourceListInfo = sourceListInfoMap.get(dimenKey);
                            if (sourceListInfo == null) { // 向上找父分组
                                // The ancestor list comes from MaterialHelper in its own order,
                                // and the first ancestor with an entry wins. That order decides
                                // which group's limits apply.
                                List<Long> ancestors = ancestorMap.get(materialGroupId);
                                if (ancestors != null) {
                                    for (Long ancestorId : ancestors) {
                                        dimenKey = this.getDimenKey(orgId, 0L, ancestorId, (Long) supplier.getPkValue());
                                        sourceListInfo = sourceListInfoMap.get(dimenKey);
                                        if (sourceListInfo != null) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 启用货源控制但未找到货源清单时报错
                    if (sourceListInfo == null && isapprovedsupplier) {
                        // This is reported only for lines with source control. A material with no
                        // master skips the lookup and gets no message here.
                        this.addMessage(data,
                                String.format(
                                        ResManager.loadKDString("第%1$s行“物料明细”不满足“货源控制”。", "SouceControlValidator_0",
                                                "scmc-pm-opplugin", new Object[0]),
                                        j + 1),
                                ErrorLevel.Error);
                    }
                }
            }

            // Also runs for lines whose material is null. A null sourceListInfo sends the quantity
            // check to the material-purchase-info branch.
            this.validatePurBatch(data, sourceListInfo, entry, j + 1, validateLevel, valiSource);

        }

    }

    /**
     * Each of the three limits is checked on its own, so one line can get up to three messages.
     * The values compared are base-unit quantities, while the numbers shown to the user are
     * converted to the order unit.
     */
    private void validatePurBatch(ExtendedDataEntity data, SourceListInfo sourceListInfo, DynamicObject entry,
            int rowNum, String validateLevel, String valiSource) {
        if ("A".equals(validateLevel)) {
            // 若表头批量控制=提醒，不进行批量控制校验
            return;
        }
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // A missing or zero base quantity skips the checks. This also keeps getDesQty from
        // dividing by zero, since baseQty is its divisor.
        if (baseQty == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
            return;
        }
        BigDecimal qty = entry.getBigDecimal("qty");
        // The source list is used only when the source setting is "A" and an entry was found.
        // Otherwise the material's own limits apply, even under "A".
        if ("A".equals(valiSource) && sourceListInfo != null) {
            // 取货源清单 比较
            BigDecimal sourceListMaxOrderBaseQty = sourceListInfo.getMaxOrderBaseQty();
            BigDecimal sourceListMinOrderBaseQty = sourceListInfo.getMinOrderBaseQty();
            BigDecimal sourceListPackingBaseQty = sourceListInfo.getPackingBaseQty();
            // A limit of zero means no limit. Example: maximum 100 base units and a line with qty
            // 12 and baseQty 120 fail this check, and the message shows 100 × 12 / 120 = 10 in the
            // order unit.
            if (sourceListMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                    && baseQty.compareTo(sourceListMaxOrderBaseQty) > 0) {
                BigDecimal maxBillQty = this.getDesQty(sourceListMaxOrderBaseQty, qty, baseQty,
                        entry.getDynamicObject("unit"));
                // Only the wording depends on the level: "C" asks the user to change the line, and
                // other levels ask whether to continue. addPurBatchErrorMsg sets the actual
                // severity.
                String msg = validateLevel.equals("C")
                        ? String.format(
                                ResManager.loadKDString("第%1$s行，订单数量应小于或等于货源清单中最大订单量%2$s，请修改。",
                                        "SouceControlValidator_1", "scmc-pm-opplugin", new Object[0]),
                                rowNum, maxBillQty)
                        : String.format(ResManager.loadKDString("第%1$s行，订单数量大于货源清单中最大订单量%2$s，是否继续？",
                                "SouceControlValidator_2", "scmc-pm-opplugin", new Object[0]), rowNum, maxBillQty);
                this.addPurBatchErrorMsg(data, msg, validateLevel);
            }
            if (sourceListMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                    && baseQty.compareTo(sourceListMinOrderBaseQty) < 0) {
                BigDecimal minBillQty = this.getDesQty(sourceListMinOrderBaseQty, qty, baseQty,
                        entry.getDynamicObject("unit"));
                String msg = validateLevel.equals("C")
                        ? String.format(
                                ResManager.loadKDString("第%1$s行，订单数量应大于或等于货源清单中最小订单量%2$s，请修改。",
                                        "SouceControlValidator_3", "scmc-pm-opplugin", new Object[0]),
                                rowNum, minBillQty)
                        : String.format(ResManager.loadKDString("第%1$s行，订单数量小于货源清单中最小订单量%2$s，是否继续？",
                                "SouceControlValidator_4", "scmc-pm-opplugin", new Object[0]), rowNum, minBillQty);
                this.addPurBatchErrorMsg(data, msg, validateLevel);
            }
            // Example: baseQty 25 with packing 10 leaves a remainder of 5, so the line is
            // reported. With baseQty 30 it passes.
            if (sourceListPackingBaseQty.compareTo(BigDecimal.ZERO) != 0
                    && !this.isDivideToInt(baseQty, sourceListPackingBaseQty)) {
                BigDecimal packingBillQty = this.getDesQty(sourceListPackingBaseQty, qty, baseQty,
                        entry.getDynamicObject("unit"));
                String msg = validateLevel.equals("C")
                        ? String.format(
                                ResManager.loadKDString("第%1$s行，订单数量应为货源清单中包装批量%2$s的整数倍，请修改。",
                                        "SouceControlValidator_5", "scmc-pm-opplugin", new Object[0]),
                                rowNum, packingBillQty)
                        : String.format(ResManager.loadKDString("第%1$s行，订单数量不符合货源清单中包装批量%2$s的整数倍，是否继续？",
                                "SouceControlValidator_6", "scmc-pm-opplugin", new Object[0]), rowNum, packingBillQty);
                this.addPurBatchErrorMsg(data, msg, validateLevel);
            }

        } else {// 取 物料采购信息

            // With no material there are no purchase-info limits to compare.
            DynamicObject material = entry.getDynamicObject("material");
            if (material == null) {
                return;
            }
            // These three limits are read from the line's material object itself, not from a
            // query.
            BigDecimal matMaxOrderBaseQty = material.getBigDecimal("maxbillbaseqty");// 物料最大订单量
            BigDecimal matMinOrderBaseQty = material.getBigDecimal("minbillbaseqty");// 物料最小订单量
            BigDecimal matPackingBaseQty = material.getBigDecimal("packingbaseqty");// 物料包装批量
            if (matMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                    && baseQty.compareTo(matMaxOrderBaseQty) > 0) {
                BigDecimal maxBillQty = this.getDesQty(matMaxOrderBaseQty, qty, baseQty,
                        entry.getDynamicObject("unit"));
                String msg = validateLevel.equals("C")
                        ? String.format(
                                ResManager.loadKDString("第%1$s行，订单数量应小于或等于物料采购信息中最大订单量%2$s，请修改。",
                                        "SouceControlValidator_7", "scmc-pm-opplugin", new Object[0]),
                                rowNum, maxBillQty)
                        : String.format(ResManager.loadKDString("第%1$s行，订单数量大于物料采购信息中最大订单量%2$s，是否继续？",
                                "SouceControlValidator_8", "scmc-pm-opplugin", new Object[0]), rowNum, maxBillQty);
                this.addPurBatchErrorMsg(data, msg, validateLevel);
            }
            if (matMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                    && baseQty.compareTo(matMinOrderBaseQty) < 0) {
                BigDecimal minBillQty = this.getDesQty(matMinOrderBaseQty, qty, baseQty,
                        entry.getDynamicObject("unit"));
                String msg = validateLevel.equals("C")
                        ? String.format(
                                ResManager.loadKDString("第%1$s行，订单数量应大于或等于物料采购信息中最小订单量%2$s，请修改。",
                                        "SouceControlValidator_9", "scmc-pm-opplugin", new Object[0]),
                                rowNum, minBillQty)
                        : String.format(ResManager.loadKDString("第%1$s行，订单数量小于物料采购信息中最小订单量%2$s，是否继续？",
                                "SouceControlValidator_10", "scmc-pm-opplugin", new Object[0]), rowNum, minBillQty);
                this.addPurBatchErrorMsg(data, msg, validateLevel);
            }
            if (matPackingBaseQty.compareTo(BigDecimal.ZERO) != 0
                    && !this.isDivideToInt(baseQty, matPackingBaseQty)) {
                BigDecimal packingBillQty = this.getDesQty(matPackingBaseQty, qty, baseQty,
                        entry.getDynamicObject("unit"));
                String msg = validateLevel.equals("C")
                        ? String.format(
                                ResManager.loadKDString("第%1$s行，订单数量应为物料采购信息中包装批量%2$s的整数倍，请修改。",
                                        "SouceControlValidator_11", "scmc-pm-opplugin", new Object[0]),
                                rowNum, packingBillQty)
                        : String.format(ResManager.loadKDString("第%1$s行，订单数量不符合物料采购信息中包装批量%2$s的整数倍，是否继续？",
                                "SouceControlValidator_12", "scmc-pm-opplugin", new Object[0]), rowNum, packingBillQty);
                this.addPurBatchErrorMsg(data, msg, validateLevel);
            }
        }

    }

    /**
     * True when qty1 is an exact multiple of qty2, including decimal values: 7.5 remainder 2.5 is
     * 0, so it is true. Callers only pass a non-zero qty2.
     */
    private boolean isDivideToInt(BigDecimal qty1, BigDecimal qty2) {
        BigDecimal remainder = qty1.remainder(qty2);
        return remainder.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Converts a base-unit limit into the line's order unit using the line's own ratio qty /
     * baseQty. The result is rounded to the unit's precision, or 10 places when precision is
     * unset.
     */
    private BigDecimal getDesQty(BigDecimal srcBaseQty, BigDecimal qty, BigDecimal baseQty,
            DynamicObject unit) {
        int precision = unit.get("precision") == null ? 10 : (Integer) unit.get("precision");
        String precisionAccount = (String) unit.get("precisionaccount");
        // 精度处理方式：3 进位，2 舍位，其他 四舍五入
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if ("3".equals(precisionAccount)) {
            roundingMode = RoundingMode.UP;
        } else if ("2".equals(precisionAccount)) {
            roundingMode = RoundingMode.DOWN;
        }
        // Example: limit 100, qty 3, baseQty 7, precision 2 gives 300 / 7 = 42.857…. That is 42.86
        // with HALF_UP or UP and 42.85 with DOWN.
        return srcBaseQty.multiply(qty).divide(baseQty, precision, roundingMode);
    }

    /**
     * 查询货源清单
     */
    private Map<String, SourceListInfo> querySourceListInfo(ExtendedDataEntity data, String validateLevel,
            String valiSource, Map<Long, List<Long>> ancestorMap) {

        // The map is keyed by getDimenKey. An empty map makes every source-controlled line fail
        // the source-list check.
        Map<String, SourceListInfo> sourceListInfoMap = new HashMap<>(10);

        DynamicObject bill = data.getDataEntity();
        DynamicObject org = bill.getDynamicObject("org");// 组织
        DynamicObject supplier = bill.getDynamicObject("supplier");// 供应商
        Date bizTime = bill.getDate("biztime");// 业务日期
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");// 物料明细

        // Without a business date no validity window can be applied. The empty map then causes
        // every source-controlled line to be reported.
        if (org == null || supplier == null || bizTime == null || entrys == null || entrys.isEmpty()) {
            return sourceListInfoMap;
        }

        Long orgId = (Long) org.getPkValue();
        Long supplierId = (Long) supplier.getPkValue();

        List<Long> materialIds = new ArrayList<>(entrys.size());
        List<Long> materialGroupIds = new ArrayList<>(entrys.size());
        // A set of group ids keeps the ancestor lookup free of duplicates. The list passed to the
        // query filter may repeat ids.
        Set<Long> leafGroupIds = new HashSet<>(entrys.size());
        for (DynamicObject entry : entrys) {
            DynamicObject material = entry.getDynamicObject("material");
            String entryChangeType = entry.getString("entrychangetype");// 申请变更类型

            if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
                continue;
            }
            if (material == null) {
                continue;
            }

            // 未启用货源控制时，批量控制为提醒或不由货源清单控制批量，则不取值
            boolean isapprovedsupplier = material.getBoolean("isapprovedsupplier");// 货源控制
            // Ids are gathered only for lines that need a source-list entry: either source control
            // is on, or the entry supplies quantity limits.
            if (!isapprovedsupplier && ("A".equals(validateLevel) || !"A".equals(valiSource))) {
                continue;
            }

            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null) {
                materialIds.add((Long) master.getPkValue());
                DynamicObject group = master.getDynamicObject("group");
                if (group != null) {
                    Long groupId = (Long) group.getPkValue();
                    materialGroupIds.add(groupId);
                    leafGroupIds.add(groupId);
                }
            }
        }
        // Nothing to look up, so no query runs and the caller's ancestor map stays empty.
        if (materialIds.isEmpty()) {
            return sourceListInfoMap;
        }
        // Ancestors go into the caller's map for the lookup fallback. They are also added to the
        // group filter, so ancestor-level entries come back in the same query.
        Map<Long, List<Long>> computedAncestorMap = MaterialHelper.queryMaterialGroupAncestors(leafGroupIds);
        ancestorMap.putAll(computedAncestorMap);

        for (List<Long> ancestors : computedAncestorMap.values()) {
            materialGroupIds.addAll(ancestors);
        }
        QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());// 状态：已审核
        QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());// 使用状态=已启用
        QFilter q3 = new QFilter("org", "=", orgId);
        QFilter q4 = new QFilter("supplier", "=", supplierId);
        QFilter q5 = new QFilter("entryentity.effectdate", "<=", bizTime);// 生效日期
        QFilter q6 = new QFilter("entryentity.expirydate", ">=", bizTime);// 失效日期

        QFilter q7 = null;
        QFilter q71 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIAL.getValue());
        QFilter q72 = new QFilter("entryentity.material.masterid", "in", materialIds);
        QFilter q8 = new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue());// 冻结状态

        // With no groups, only material-type entries are requested.
        if (materialGroupIds.isEmpty()) {
            q7 = q71.and(q72);
        } else {
            QFilter q73 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIALGROUP.getValue());
            QFilter q74 = new QFilter("entryentity.materialsort", "in", materialGroupIds);
            // The result is (material type and material in list) or (group type and group in
            // list). It is ANDed with the status, org, supplier, date and frozen filters in the
            // array below.
            q7 = q71.and(q72).or(q73.and(q74));
        }
        // Each result row is one source-list entry, with entry fields aliased to short names.
        DynamicObjectCollection query = QueryServiceHelper.query("pm_sourcelist",
                "id,org,supplier,status,enable,entryentity.type type,entryentity.material.masterid material,entryentity.materialsort materialsort,"
                        + "entryentity.minbillbaseqty minbillbaseqty,entryentity.maxbillbaseqty maxbillbaseqty,entryentity.packingbaseqty packingbaseqty",
                new QFilter[]{q1, q2, q3, q4, q5, q6, q7, q8});

        if (query == null || query.isEmpty()) {
            return sourceListInfoMap;
        }
        for (DynamicObject row : query) {
            String type = row.getString("type");// 类型：物料 / 物料分类
            // Entries of any other type get a key with both material and group set to 0, which the
            // line lookup never builds.
            Long materialId = 0L, materialGroupId = 0L;
            if (SourceListTypeEnum.MATERIAL.getValue().equals(type)) {
                materialId = row.getLong("material");
            } else if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(type)) {
                materialGroupId = row.getLong("materialsort");
            }
            // When several entries produce the same key, put keeps the one read last, so query
            // order decides which limits apply.
            Long sourceListOrgId = row.getLong("org");
            Long sourceListSupplierId = row.getLong("supplier");
            BigDecimal minorderbaseqty = row.getBigDecimal("minbillbaseqty");// 最小订单量
            BigDecimal maxorderbaseqty = row.getBigDecimal("maxbillbaseqty");// 最大订单量
            BigDecimal packingbaseqty = row.getBigDecimal("packingbaseqty");// 包装批量
            // orgId_materialId_materialGroupId_supplierId
            sourceListInfoMap.put(
                    this.getDimenKey(sourceListOrgId, materialId, materialGroupId, sourceListSupplierId),
                    new SourceListInfo(minorderbaseqty, maxorderbaseqty, packingbaseqty));
        }

        return sourceListInfoMap;
    }

    /**
     * 获取唯一Key
     */
    private String getDimenKey(Long orgId, Long materialId, Long materialGroupId, Long supplierId) {
        // Builds "org_material_group_supplier". A null part appears as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(orgId).append("_").append(materialId).append("_").append(materialGroupId).append("_")
                .append(supplierId);
        return sb.toString();
    }

    /**
     * 获取结果 获取最终参数值
     *
     * @param orgIds        组织ID
     * @param allParams     全量获取的参数
     * @param paramKey      参数KEY
     * @param defValue      参数默认值
     */
    private Map<Long, String> getParamByKey(Set<Long> orgIds, Map<String, Map<String, Object>> allParams,
                                            String paramKey, String defValue) {
        // 结果
        HashMap<Long, String> result = new HashMap<>();
        // With no loaded parameters, every collected org gets the default value.
        if (allParams == null || allParams.isEmpty()) {
            // 设置默认值
            orgIds.forEach(orgId -> {
                result.put(orgId, defValue);
            });
            return result;
        }
        for (Map.Entry<String, Map<String, Object>> entry : allParams.entrySet()) {
            Map<String, Object> orgParams = entry.getValue(); // 某组织下的参数
            String resultKey = entry.getKey(); // 组织ID
            // Orgs absent from allParams get no entry in the result, so later lookups for them
            // return null.
            if (orgParams != null && resultKey != null) {
                Object paramValueObj = orgParams.get(paramKey);
                // 解析参数值
                String paramValue =
                        (paramValueObj instanceof String && StringUtils.isNotBlank((String)paramValueObj)) ?
                                (String)paramValueObj : defValue;
                // A key that is not a number makes parseLong throw NumberFormatException.
                result.put(Long.parseLong(resultKey), paramValue);
            }
        }
        return result;
    }

    /**
     * "B" means warn and let the user continue. Every other level, including "C", is an Error.
     */
    private void addPurBatchErrorMsg(ExtendedDataEntity data, String msg, String valiLevel) {
        ErrorLevel level = ErrorLevel.Error;
        if ("B".equals(valiLevel)) {
            level = ErrorLevel.Warning;
        }
        this.addMessage(data, msg, level);
    }
}
