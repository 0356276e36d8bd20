/*
 * Checks the rows of batch-change bills against the purchase order lines they point to, and adds
 * an error or warning message for each rule a row breaks. A first pass over all bills collects the
 * bill orgs and the source entry ids of rows that are selected and in the normal change status.
 * One purchase order query then fills a per-entry data map and a per-entry list of delivery plans,
 * and per-org application parameters set how batch quantity limits are enforced. A second pass
 * handles each bill: on submit it loads matching source lists through querySourceListInfo and
 * doQuerySourceList, then checks each qualifying row for order status, org, group, unit, material,
 * quantities, amount ceilings, batch limits through validatePurBatch, and delivery plans. Order
 * ids from bills already handled are carried forward, so a later bill that submits a change to the
 * same order is flagged.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.business.pojo.SourceListInfo;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 批量变更单源单检查
 *
 */
public class BatXPurOrderBillSrcBillValidator extends AbstractValidator {
    /**
     * Used to record the exception caught in validate before that exception is replaced by a
     * generic business exception.
     */
    private static final Log log = LogFactory.getLog(BatXPurOrderBillSrcBillValidator.class);

    /**
     * Works in two passes over dataEntities. The first pass gathers source entry ids and org ids
     * so that one query and one parameter load serve every bill. The second pass walks each bill's
     * rows and adds messages through addMessage. The bills themselves are not modified: the result
     * is the messages, or a thrown KDBizException.
     */
    @Override
    public void validate() {
        try {

            // 获取列表勾选行
            Set<Long> selectRows = BatXBillHelper.getSelectRows(this.getOption());
            // 所有变更单的源单分录id
            Set<Long> allNeedValidSBEntryIds = new HashSet<>();
            // 所有组织id
            Set<Long> orgIds = new HashSet<>(10);
            // Orgs are gathered from every bill, including bills with no qualifying row, so
            // parameters are loaded for all of them.
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject bill = extend.getDataEntity();
                DynamicObject org = (DynamicObject)bill.get("org");
                if (org != null) {
                    orgIds.add((Long)org.getPkValue());
                }
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                if (entrys != null) {
                    for (DynamicObject entry : entrys) {
                        if (selectRows != null && selectRows.size() != 0 && !selectRows.contains(entry.getPkValue())) {
                            // 不在勾选列表的分录不需要校验
                            continue;
                        }
                        String entryChangeStatus = entry.getString("changestatus");
                        // Only rows whose change status equals the NORMAL value are collected. The
                        // second pass tests membership in this set, so a row in any other status
                        // is never checked against its order, not even for delivery plans.
                        if (BatChangeStatusEnum.NORMAL.getValue().equals(entryChangeStatus)) {
                            allNeedValidSBEntryIds.add(entry.getLong("xsbillentryid"));
                        }
                    }
                }
            }
            // With no qualifying row there is nothing to query, and returning here also skips the
            // parameter load and the second pass.
            if (allNeedValidSBEntryIds.size() == 0) {
                return;
            }

            // 采购订单行数据
            Map<Long, Map<String, Object>> PurOrderData = new HashMap<>(8);
            // 采购订单交付行数据
            Map<Long, Map<String, Object>> PurOrderDeliverData = new HashMap<>(8);
            // Because selectedProps reach into purbillentry_deliver, the query returns one row per
            // delivery plan row of each order entry. For example, an entry with three plan rows
            // yields three result rows that repeat every header and entry value.
            QFilter q = new QFilter("billentry.id", "in", allNeedValidSBEntryIds);
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
                String.join(",", selectedProps), new QFilter[] {q}, null);
            try (ds) {
                if (ds != null) {
                    // Projecting onto selectedFields, which leave out the two delivery columns,
                    // and taking distinct collapses those repeated rows into one per entry. Each
                    // surviving row becomes that entry's map in PurOrderData, keyed by entryid,
                    // with values stored under their aliases. Later reads therefore use keys such
                    // as "org" or "joinbaseqty".
                    try (DataSet copy = ds.copy().select(selectedFields).distinct()) {
                        for (Row row : copy) {
                            Long entryid = row.getLong("entryid");
                            Map<String, Object> data = new HashMap<>(row.size());
                            for (String field : selectedFields) {
                                data.put(field, row.get(field));
                            }
                            PurOrderData.put(entryid, data);
                        }
                    }

                    // The full result is then read for PurOrderDeliverData. For each entry it
                    // holds the entry qty and two parallel lists, with the planqty and
                    // planreceiveqty of each plan row in result order.
                    for (Row row : ds) {
                        Long entryid = row.getLong("entryid");
                        Map<String, Object> data = PurOrderDeliverData.get(entryid);

                        // The entry has been seen before. A plan row is appended only when its
                        // planqty is non-zero, and both lists grow together, so index j in one
                        // list matches index j in the other.
                        if (data != null) {
                            List<BigDecimal> planqtys = (List<BigDecimal>)data.computeIfAbsent("planqty", key -> {
                                return new ArrayList<>();
                            });
                            // 多行交付时，追加非零的计划数量
                            if (!BigDecimalUtil.isZero(row.getBigDecimal("planqty"))) {
                                planqtys.add(row.getBigDecimal("planqty"));
                                List<BigDecimal> planreceiveqtys =
                                    (List<BigDecimal>)data.computeIfAbsent("planreceiveqty", key -> {
                                        return new ArrayList<>();
                                    });
                                planreceiveqtys.add(row.getBigDecimal("planreceiveqty"));
                            }
                            continue;
                        }

                        // The first non-zero plan row of an entry creates its map. Zero or null
                        // plan rows that come before it are dropped. An entry whose plan rows are
                        // all zero gets no map, so the reduction check near the end of validate
                        // skips it.
                        BigDecimal planqty = row.getBigDecimal("planqty");
                        if (planqty == null || BigDecimalUtil.isZero(planqty)) {
                            continue;
                        }
                        data = new HashMap<>(8);
                        data.put("qty", row.getBigDecimal("qty"));

                        List<BigDecimal> planqtys = (List<BigDecimal>)data.computeIfAbsent("planqty", key -> {
                            return new ArrayList<>();
                        });
                        planqtys.add(row.getBigDecimal("planqty"));
                        List<BigDecimal> planreceiveqtys =
                            (List<BigDecimal>)data.computeIfAbsent("planreceiveqty", key -> {
                                return new ArrayList<>();
                            });
                        planreceiveqtys.add(row.getBigDecimal("planreceiveqty"));
                        PurOrderDeliverData.put(entryid, data);
                    }
                }
            }

            // 应用参数
            AppParam appParam = new AppParam("/JJVO8XV9MVB", "02", null, 0L);
            // 按组织加载单据应用参数值。
            Map<String, Map<String, Object>> allParams =
                SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, new ArrayList<>(orgIds));

            // 批量控制方式、批量控制选择依据
            Map<Long, String> valiLevelMap = this.getParamByKey(orgIds, allParams, "purbatchcontrol", "A");
            // The level defaults to "A", which turns off the batch quantity checks in the second
            // pass. The source defaults to "B", under which querySourceListInfo loads no source
            // lists and validatePurBatch uses the material's purchase limits instead.
            Map<Long, String> valiSourceMap = this.getParamByKey(orgIds, allParams, "batchcontrolsource", "B");

            // 所有变更单涉及的采购订单id
            Set<Long> allSrcBillIds = new HashSet<>(8);
            // 当前变更单涉及的采购订单id
            Set<Long> srcBillIds = new HashSet<>(8);
            // allSrcBillIds holds the order ids of bills already processed. srcBillIds holds the
            // current bill's ids; it is cleared per bill and merged only after all its rows are
            // done. Example: saved bills X and Y are submitted together, both with rows on order
            // 42. X records 42 after its loop, so Y's row on order 42 gets the duplicate message,
            // while two rows of X on order 42 do not.
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject batXBill = extend.getDataEntity();
                // querySourceListInfo fills ancestorMap as a side effect. It is read later to walk
                // up a material group's parents when no source list matches the leaf group.
                Map<Long, List<Long>> ancestorMap = new HashMap<>(0);
                Map<String, List<SourceListInfo>> sourceListInfoMap =
                    this.querySourceListInfo(batXBill, PurOrderData, valiLevelMap, valiSourceMap, allNeedValidSBEntryIds, ancestorMap);
                DynamicObject org = (DynamicObject)batXBill.get("org");
                DynamicObject operatorGrp = (DynamicObject)batXBill.get("h_operatorgroup");

                // The isolation flag is read per bill for the bill's org. Only a Boolean true
                // value enables the operator group comparison below.
                Object operatorGroupIsolate = SysParamHelper.getSysParam4pm((Long)org.getPkValue(), "foperatorgroupisolate");
                String billStatus = batXBill.getString("billstatus");
                DynamicObjectCollection entrys = batXBill.getDynamicObjectCollection("entryentity");
                srcBillIds.clear();
                if (entrys == null) {
                    continue;
                }
                // Index i counts every row in the collection, including rows that were not
                // selected, so i + 1 in the messages is the row's position within the bill.
                for (int i = 0; i < entrys.size(); i++) {

                    DynamicObject entry = entrys.get(i);
                    if (selectRows != null && selectRows.size() != 0) {
                        if (!selectRows.contains(entry.getPkValue())) {
                            continue;
                        }
                    }
                    long xsBillId = entry.getLong("xsbillid");
                    long xsBillEntryId = entry.getLong("xsbillentryid");
                    // Besides rows with no source order id or entry id, this drops every row that
                    // the first pass did not gather, which includes rows that were not selected.
                    if (xsBillId == 0 || xsBillEntryId == 0 || !allNeedValidSBEntryIds.contains(xsBillEntryId)) {
                        // 只过滤非正常状态的行
                        continue;
                    }
                    // A missing or empty map means the query returned no row for the entry, and
                    // that is reported as a deleted order in the else branch. The delivery-plan
                    // check after this block runs in either case.
                    Map<String, Object> data = PurOrderData.get(xsBillEntryId);
                    if (data != null && data.size() > 0) {
                        // The org is compared by pk with the org id taken from the query row. A
                        // mismatch does not stop the checks that follow, so one row can collect
                        // several messages.
                        if (org != null && !org.getPkValue().equals(data.get("org"))) {
                            String errMsg = String
                                .format(ResManager.loadKDString("变更明细第%s行，采购订单“采购组织”与批量变更单“采购组织”不一致，请修改。",
                                    "BatXPurOrderBillSrcBillValidator_19", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // 业务组隔离开启
                        if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {

                            if (operatorGrp != null && !operatorGrp.getPkValue().equals(data.get("operatorgroup"))) {
                                String errMsg = String.format(ResManager.loadKDString(
                                    "变更明细第%s行，业务组隔离开启，采购订单“采购组”与批量变更单“采购组”不一致，请修改。",
                                    "BatXPurOrderBillSrcBillValidator_20", "scmc-pm-opplugin", new Object[] {}), i + 1);
                                this.addMessage(extend, errMsg, ErrorLevel.Error);
                            }
                        }
                        // inputamount is compared with Boolean.TRUE, so a null value passes this
                        // check.
                        if (Boolean.TRUE.equals(data.get("inputamount"))) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，采购订单“录入金额”为“是”，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_10", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // Any order status other than the AUDIT value blocks the change, including
                        // a null status.
                        if (!BillStatusEnum.AUDIT.getValue().equals(data.get("billstatus"))) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，采购订单状态不是“已审核”，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_0", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // Both checks in this block apply only while the batch-change bill is in
                        // SAVE status. The duplicate-order check also requires the submit
                        // operation.
                        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                            if ("submit".equals(this.getOperateKey())) {
                                if (allSrcBillIds.contains(xsBillId)) {
                                    String errMsg = String.format(ResManager.loadKDString(
                                        "变更明细第%s行，其他批量变更单中已存在同一采购订单，无法同时提交。",
                                        "BatXPurOrderBillSrcBillValidator_16", "scmc-pm-opplugin", new Object[] {}), i + 1);
                                    this.addMessage(extend, errMsg, ErrorLevel.Error);
                                } else {
                                    srcBillIds.add(xsBillId);
                                }
                            }
                            // 采购订单：变更状态=变更中，校验主数据：源单采购订单，不允许再引用该采购订单
                            if (ChangeStatusEnum.CHANGING.getValue().equals(data.get("changestatus"))
                                || ChangeStatusEnum.REVISING.getValue().equals(data.get("changestatus"))) {
                                String errMsg = String.format(
                                    ResManager.loadKDString("变更明细第%s行，采购订单变更状态为“变更中”，无法变更。",
                                        "BatXPurOrderBillSrcBillValidator_1", "scmc-pm-opplugin", new Object[] {}), i + 1);
                                this.addMessage(extend, errMsg, ErrorLevel.Error);
                            }
                        }
                        if (BizCancelStatusEnum.CANCEL.getValue().equals(data.get("cancelstatus"))) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，采购订单作废状态为“已作废”，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_2", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        if (BizCloseStatusEnum.CLOSE.getValue().equals(data.get("closestatus"))) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，采购订单关闭状态为“已关闭”，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_3", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        if ((boolean)data.get("isvirtualbill")) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，采购订单是否虚单为“是”，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_4", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        if (RowCloseStatusEnum.ROWCLOSE.getValue().equals(data.get("rowclosestatus"))) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，采购订单行关闭状态为“已关闭”，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_5", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // Unit and material are compared by pk with the ids stored on the order
                        // entry. When the row has no unit or no material, that comparison is
                        // skipped.
                        DynamicObject unit = (DynamicObject)entry.get("unit");
                        Object srcUnit = data.get("unit");
                        if (unit != null && !unit.getPkValue().equals(srcUnit)) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，与采购订单行“计量单位”不一致，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_13", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        DynamicObject material = (DynamicObject)entry.get("material");
                        Object srcMaterial = data.get("material");
                        if (material != null && !material.getPkValue().equals(srcMaterial)) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，与采购订单行“物料编码”不一致，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_14", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // The row's qty is compared, not its afterqty, and compareTo is used, so
                        // 10 and 10.00 count as equal. A null row qty skips the check.
                        BigDecimal qty = entry.getBigDecimal("qty");
                        BigDecimal srcQty = (BigDecimal)data.get("qty");
                        if (qty != null && qty.compareTo(srcQty) != 0) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，与采购订单行“数量”不一致，无法变更。",
                                    "BatXPurOrderBillSrcBillValidator_15", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // 采购订单向上浮动原则=按上限控制时，采购订单收货上限数量
                        boolean isControlQty = (boolean)data.get("iscontrolqty");
                        BigDecimal baseQty = (BigDecimal)entry.get("afterbaseqty");
                        // 向上浮动-允许超收百分比
                        BigDecimal receiveRateUp = (BigDecimal)data.get("receiverateup");
                        // 基本计量单位精度
                        int baseUnitprecision = (int)data.get("baseunit_precision");
                        // 数量精度方式
                        RoundingMode roundingMode =
                            BillQtyAndUnitHelper.getUnitRoundingMode((String)data.get("baseunit_precisionaccount"));

                        // isControlQty chooses the receive upper limit. When it is true, the limit
                        // is afterbaseqty grown by receiverateup percent (div100 turns the percent
                        // into a fraction), scaled to the base unit's precision with its rounding
                        // mode. When it is false, the limit is afterbaseqty itself. Example
                        // without control: afterbaseqty 80 and joinbaseqty 90 give message 6.
                        BigDecimal receivebaseqtyup = null;
                        if (isControlQty) {
                            receivebaseqtyup =
                                BigDecimalUtil.getByGrowRate(baseQty, BigDecimalUtil.div100(receiveRateUp))
                                    .setScale(baseUnitprecision, roundingMode);
                        } else {
                            receivebaseqtyup = baseQty;
                        }
                        // A null limit or a null joinbaseqty skips the comparison, and an equal
                        // value passes.
                        BigDecimal joinbaseqty = (BigDecimal)data.get("joinbaseqty");
                        // 变更后采购订单收货上限数量必须大于等于关联数量
                        if (receivebaseqtyup != null && joinbaseqty != null && receivebaseqtyup.compareTo(joinbaseqty) < 0) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，变更后采购订单收货上限数量必须大于等于“关联数量”，请修改。",
                                    "BatXPurOrderBillSrcBillValidator_6", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }

                        // 供应商
                        DynamicObject supplier = (DynamicObject)entry.get("supplier");
                        // 单据组织批量控制方式参数
                        String validateLevel = valiLevelMap.get(org.getPkValue());
                        // 获取单据日期
                        Date bizTime = (Date)data.get("biztime");

                        // Batch checks need all of the following: a level other than "A" for the
                        // bill's org, the submit operation, a supplier on the row and a biztime on
                        // the order. The order's biztime, not the change bill's date, is later
                        // matched against source list periods.
                        if (!"A".equals(validateLevel) && org != null && supplier != null && bizTime != null) {
                            if ("submit".equals(this.getOperateKey())) {
                                // 取物料id，若不存在,取物料分组id，再找不到,取父级分组id
                                DynamicObject master = (DynamicObject)material.get("masterid");
                                List<SourceListInfo> sourceList = null;
                                // Keys mirror those built in doQuerySourceList: a material key
                                // carries 0 for the group, and a group key carries 0 for the
                                // material. Example with org 1, supplier 9 and master 5 in group
                                // 7, whose ancestors are [3, 2]: the lookup tries 1_5_0_9, then
                                // 1_0_7_9, then 1_0_3_9 and 1_0_2_9 in list order, and stops at
                                // the first hit. When nothing matches, sourceList stays null and
                                // validatePurBatch uses the material limits. A row with no master
                                // gets no batch check.
                                if (master != null) {
                                    Object masterPkValue = master.getPkValue();
                                    String dimenKey =
                                        getDimenKey((Long)org.getPkValue(), (Long)masterPkValue, 0L, (Long)supplier.getPkValue());
                                    sourceList = sourceListInfoMap.get(dimenKey);
                                    if (sourceList == null) {
                                        DynamicObject group = (DynamicObject)master.get("group");
                                        if (group != null) {
                                            Long materialGroupId = (Long)group.getPkValue();
                                            dimenKey = getDimenKey((Long)org.getPkValue(), 0L, materialGroupId, (Long)supplier.getPkValue());
                                            sourceList = sourceListInfoMap.get(dimenKey);
                                            if (sourceList == null) {
                                                List<Long> ancestors = ancestorMap.get(materialGroupId);
                                                if (ancestors != null) {
                                                    for (Long ancestorId : ancestors) {
                                                        dimenKey = getDimenKey((Long)org.getPkValue(), 0L, ancestorId, (Long)supplier.getPkValue());
                                                        sourceList = sourceListInfoMap.get(dimenKey);
                                                        if (sourceList != null) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // 单据组织批量控制选择依据参数
                                    String validateSource = valiSourceMap.get(org.getPkValue());
                                    // 校验是否符合来源清单/物料采购信息批量要求提示
                                    this.validatePurBatch(extend, i + 1, bizTime, entry, sourceList, validateLevel, validateSource);
                                }
                            }
                        }
                        // Here afterbaseqty itself, not the grown receive limit, is compared with
                        // joinpayablebaseqty. A null on either side skips the check.
                        BigDecimal joinpayablebaseqty = (BigDecimal)data.get("joinpayablebaseqty");
                        // 变更后采购订单数量必须大于等于关联验收应付数量
                        if (baseQty != null && joinpayablebaseqty != null && baseQty.compareTo(joinpayablebaseqty) < 0) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，变更后采购订单数量必须大于等于“关联验收应付数量”，请修改。",
                                    "BatXPurOrderBillSrcBillValidator_7", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // 是否间接汇率
                        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate((String)data.get("exchangetype"));
                        // 根据金额公式重新计算金额
                        AmountInfo amountInfo = AmountHelper.getAmount((Boolean)data.get("istax"), // 含税
                            (BigDecimal)entry.get("afterqty"), // 数量
                            (BigDecimal)data.get("price"), // 单价
                            (BigDecimal)data.get("priceandtax"), // 含税单价
                            (BigDecimal)data.get("taxrate"), // 税率
                            (String)data.get("discounttype"), // 折扣类型
                            (BigDecimal)data.get("discountrate"), // 折扣率
                            (BigDecimal)data.get("exchangerate"), // 汇率
                            (Integer)data.get("settlePricePrecision"), // 结算本位币单价小数位
                            (Integer)data.get("settleAmtPrecision"), // 结算本位币金额小数位
                            (Integer)data.get("currencyAmtPrecision"), // 原币金额小数位
                            isIndirectRate, // 是否间接汇率
                            AmountPropertyKey.getInstance());
                        // 金额变更时-是否向上浮动控制金额
                        Boolean iscontrolamountup = (Boolean)data.get("iscontrolamountup");
                        // 向上浮动-上限金额
                        BigDecimal amountup = (BigDecimal)data.get("amountup");
                        // AmountHelper recomputes the amount and tax from the row's afterqty and
                        // the order's prices, tax, discount, rate and precisions. When upward
                        // amount control is false, that new total becomes the ceiling used by the
                        // two checks below. When control is true or null, the stored amountup must
                        // be at least the new total and remains the ceiling. Example with control
                        // on: amountup 1000 and a new total of 1050 give message 9. Example with
                        // control off: a new total of 800 against a performamount of 900 gives
                        // message 8.
                        if (Boolean.FALSE.equals(iscontrolamountup)) {
                            amountup = amountInfo.getAmountAndTax() ;
                        } else {
                            // 变更后采购订单上限金额必须大于等于原单据价税合计
                            BigDecimal amountandtax = amountInfo.getAmountAndTax();
                            if (amountup != null && amountandtax != null && amountup.compareTo(amountandtax) < 0) {
                                String errMsg = String.format(
                                    ResManager.loadKDString("变更明细第%s行，变更后采购订单“上限金额”必须大于等于原单据“价税合计”，请修改。",
                                        "BatXPurOrderBillSrcBillValidator_9", "scmc-pm-opplugin", new Object[] {}), i + 1);
                                this.addMessage(extend, errMsg, ErrorLevel.Error);
                            }
                        }

                        // 变更后采购订单上限金额必须大于等于原单据已执行金额
                        BigDecimal performamount = (BigDecimal)data.get("performamount");
                        // This check and the next use whichever ceiling was chosen above, and each
                        // is skipped when either side is null.
                        if (amountup != null && performamount != null && amountup.compareTo(performamount) < 0) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，变更后采购订单“上限金额”必须大于等于原单据“已执行金额”，请修改。",
                                    "BatXPurOrderBillSrcBillValidator_8", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                        // 变更后采购订单上限金额必须大于等于原单据关联金额
                        BigDecimal joinAmount = (BigDecimal)data.get("joinamount");
                        if (amountup != null && joinAmount != null && amountup.compareTo(joinAmount) < 0) {
                            String errMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，变更后采购订单“上限金额”必须大于等于原单据“关联金额”，请修改。",
                                    "BatXPurOrderBillSrcBillValidator_12", "scmc-pm-opplugin", new Object[] {}), i + 1);
                            this.addMessage(extend, errMsg, ErrorLevel.Error);
                        }
                    } else {
                        String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购订单被删除，无法变更。",
                            "BatXPurOrderBillSrcBillValidator_18", "scmc-pm-opplugin", new Object[] {}), i + 1);
                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                    }
                    // This runs for every qualifying row, whether or not order data was found. It
                    // compares the entry qty from the delivery query with the row's afterqty.
                    BigDecimal afterQty = (BigDecimal)entry.get("afterqty");
                    Map<String, Object> deliverData = PurOrderDeliverData.get(xsBillEntryId);
                    // 若原单数量大于本次变更数量
                    if (deliverData != null && deliverData.size() > 0) {
                        BigDecimal qty = (BigDecimal)deliverData.get("qty");
                        // 计划交货数量
                        List<BigDecimal> planqtys = (List<BigDecimal>)deliverData.get("planqty");
                        // 收货数量
                        List<BigDecimal> planreceiveqtys = (List<BigDecimal>)deliverData.get("planreceiveqty");
                        // Only a reduction is checked. The cut (qty minus afterqty) is taken from
                        // the plans starting at the last one. A plan is flagged when the cut left
                        // over after removing its whole planned qty is zero or above and the
                        // plan already has received qty. The first such plan stops the scan.
                        // Example: qty 100, afterqty 40, plans [50, 30], received [0, 5]. The cut
                        // is 60; the last plan leaves 30 > 0 with 5 received, so it is an error.
                        // With plans [30, 50] and received [10, 0]: 60 − 50 = 10 with nothing
                        // received, then 10 − 30 is negative, so there is no error.
                        if (planqtys.size() > 0 && qty.compareTo(afterQty) > 0) {
                            BigDecimal subQty = qty.subtract(afterQty);
                            for (int j = planqtys.size() - 1; j >= 0; j--) {
                                BigDecimal planQty = planqtys.get(j);
                                BigDecimal planreceiveqty = planreceiveqtys.get(j);
                                // Once the remaining cut reaches zero or below, the loop still
                                // visits the earlier plans but changes nothing.
                                if (subQty.compareTo(BigDecimal.ZERO) > 0) {
                                    // 每行予以减去
                                    subQty = subQty.subtract(planQty);
                                    // 从最后一行开始，若大于等于0，则判断是否有收货数量
                                    if (subQty.compareTo(BigDecimal.ZERO) >= 0 && planreceiveqty.compareTo(BigDecimal.ZERO) > 0) {
                                        String errMsg = String.format(
                                            ResManager.loadKDString("变更明细第%s行，变更后“计划交货数量”为0，“收货数量”大于0，无法变更。",
                                                "BatXPurOrderBillSrcBillValidator_11", "scmc-pm-opplugin", new Object[] {}), i + 1);
                                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                                        // A row gets at most one delivery message, because the
                                        // scan stops at the first flagged plan.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The merge happens after the row loop, so the duplicate check compares only
                // against bills handled earlier.
                allSrcBillIds.addAll(srcBillIds);
            }
        } catch (Exception e) {
            // Any exception raised during the checks, including from a query or a cast, is logged
            // and replaced by one localized business exception, so the caller sees the generic
            // failure text rather than the cause.
            log.error(e);
            throw new KDBizException(
                ResManager.loadKDString("校验失败。", "BatXPurOrderBillSrcBillValidator_17", "scmc-pm-opplugin", new Object[] {}));
        }

    }

    /**
     * 校验是否符合来源清单/物料采购信息批量要求提示
     *
     * @param extend
     * @param rowIndex
     *            行号
     * @param bizTime
     *            单据日期
     * @param entry
     *            变更明细行
     * @param sourceListInfoList
     *            货源清单信息
     * @param validateLevel
     *            批量控制方式
     * @param validateSource
     *            批量控制选择依据
     */
    private void validatePurBatch(ExtendedDataEntity extend, int rowIndex, Date bizTime, DynamicObject entry,
        List<SourceListInfo> sourceListInfoList, String validateLevel, String validateSource) {

        // A null or zero afterbaseqty skips every batch check. afterbaseqty is also the divisor in
        // getDesQty, and this guard keeps that divisor from being zero.
        BigDecimal baseQty = (BigDecimal)entry.get("afterbaseqty");
        if (baseQty == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
            return;
        }
        // 单据数量
        BigDecimal qty = entry.getBigDecimal("afterqty");

        SourceListInfo sourceListInfo = null;
        // 从货源清单查询出的信息
        if (sourceListInfoList != null && !sourceListInfoList.isEmpty() && bizTime != null) {
            // The first source list period that contains bizTime is used, and both ends of the
            // period are inclusive. The list order follows the query results, concatenated across
            // dates in querySourceListInfo.
            for (SourceListInfo info : sourceListInfoList) {
                Date effectdate = info.getEffectdate();
                Date expirydate = info.getExpirydate();
                if (bizTime != null && bizTime.compareTo(effectdate) >= 0 && bizTime.compareTo(expirydate) <= 0) {
                    sourceListInfo = info;
                    break;
                }
            }
        }
        // 若批量选择来源于来源清单，且来源清单不为空，则来源清单中的批量带出。
        if ("A".equals(validateSource) && sourceListInfo != null) {
            // Source list limits apply only when the org selects source lists ("A") and a period
            // matched; otherwise the else branch uses the material. Within either branch, a limit
            // of zero means no limit and is skipped. All three limits are tested, so one row can
            // get up to three messages.
            BigDecimal sourceListMaxOrderBaseQty = sourceListInfo.getMaxOrderBaseQty();
            BigDecimal sourceListMinOrderBaseQty = sourceListInfo.getMinOrderBaseQty();
            BigDecimal sourceListPackingBaseQty = sourceListInfo.getPackingBaseQty();
            // 判断是否大于最大量
            if (sourceListMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                && baseQty.compareTo(sourceListMaxOrderBaseQty) > 0) {

                // The base-unit limit is shown in the row's unit by getDesQty. Example: max 500,
                // afterbaseqty 600 and afterqty 60 give 500 × 60 / 600 = 50.
                BigDecimal maxBillQty =
                    getDesQty(sourceListMaxOrderBaseQty, qty, baseQty, (DynamicObject)entry.get("unit"));

                // Level "C" selects the wording that asks for a change, and any other level
                // selects the wording that asks whether to continue. addPurBatchErrorMsg
                // separately decides whether the message is an error or a warning.
                String msg = validateLevel.equals("C")
                    ? String.format(
                        ResManager.loadKDString("第%1$s行，订单数量应小于或等于货源清单中最大订单量%2$s，请修改。",
                            "BatXPurOrderBillSrcBillValidator_25", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, maxBillQty)
                    : String.format(
                        ResManager.loadKDString("第%1$s行，订单数量大于货源清单中最大订单量%2$s，是否继续？",
                            "BatXPurOrderBillSrcBillValidator_26", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, maxBillQty);

                addPurBatchErrorMsg(extend, msg, validateLevel);
            }

            if (sourceListMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                && baseQty.compareTo(sourceListMinOrderBaseQty) < 0) {
                BigDecimal minBillQty =
                    getDesQty(sourceListMinOrderBaseQty, qty, baseQty, (DynamicObject)entry.get("unit"));
                String msg = validateLevel.equals("C")
                    ? String.format(
                        ResManager.loadKDString("第%1$s行，订单数量应大于或等于货源清单中最小订单量%2$s，请修改。",
                            "BatXPurOrderBillSrcBillValidator_27", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, minBillQty)
                    : String.format(
                        ResManager.loadKDString("第%1$s行，订单数量小于货源清单中最小订单量%2$s，是否继续？",
                            "BatXPurOrderBillSrcBillValidator_28", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, minBillQty);

                addPurBatchErrorMsg(extend, msg, validateLevel);
            }

            // Example: afterbaseqty 120 with a packing of 25 leaves a remainder of 20, so it is
            // flagged, while 100 leaves 0 and passes.
            if (sourceListPackingBaseQty.compareTo(BigDecimal.ZERO) != 0
                && !isDivideToInt(baseQty, sourceListPackingBaseQty)) {
                BigDecimal packingBillQty =
                    getDesQty(sourceListPackingBaseQty, qty, baseQty, (DynamicObject)entry.get("unit"));
                String msg = validateLevel.equals("C")
                    ? String.format(
                        ResManager.loadKDString("第%1$s行，订单数量应为货源清单中包装批量%2$s的整数倍，请修改。",
                            "BatXPurOrderBillSrcBillValidator_29", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, packingBillQty)
                    : String.format(
                        ResManager.loadKDString("第%1$s行，订单数量不符合货源清单中包装批量%2$s的整数倍，是否继续？",
                            "BatXPurOrderBillSrcBillValidator_30", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, packingBillQty);
                addPurBatchErrorMsg(extend, msg, validateLevel);
            }
        } else {
            // 若批量选择来源于物料采购信息，或来源清单为空，则物料采购信息中的批量带出
            DynamicObject material = (DynamicObject)entry.get("material");
            // The material limits are read from the row's own material object. A row without a
            // material gets no fallback check.
            if (material == null) {
                return;
            }
            //获取物料采购信息
            BigDecimal matMaxOrderBaseQty = material.getBigDecimal("maxbillbaseqty");
            BigDecimal matMinOrderBaseQty = material.getBigDecimal("minbillbaseqty");
            BigDecimal matPackingBaseQty = material.getBigDecimal("packingbaseqty");

            // 判断是否大于最大量
            if (matMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(matMaxOrderBaseQty) > 0) {
                BigDecimal maxBillQty = getDesQty(matMaxOrderBaseQty, qty, baseQty, (DynamicObject)entry.get("unit"));
                String msg = validateLevel.equals("C")
                    ? String.format(
                        ResManager.loadKDString("第%1$s行，订单数量应小于或等于物料采购信息中最大订单量%2$s，请修改。",
                            "BatXPurOrderBillSrcBillValidator_31", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, maxBillQty)
                    : String.format(
                        ResManager.loadKDString("第%1$s行，订单数量大于物料采购信息中最大订单量%2$s，是否继续？",
                            "BatXPurOrderBillSrcBillValidator_32", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, maxBillQty);
                addPurBatchErrorMsg(extend, msg, validateLevel);
            }

            if (matMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(matMinOrderBaseQty) < 0) {
                BigDecimal minBillQty = getDesQty(matMinOrderBaseQty, qty, baseQty, (DynamicObject)entry.get("unit"));
                String msg = validateLevel.equals("C")
                    ? String.format(
                        ResManager.loadKDString("第%1$s行，订单数量应大于或等于物料采购信息中最小订单量%2$s，请修改。",
                            "BatXPurOrderBillSrcBillValidator_33", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, minBillQty)
                    : String.format(
                        ResManager.loadKDString("第%1$s行，订单数量小于物料采购信息中最小订单量%2$s，是否继续？",
                            "BatXPurOrderBillSrcBillValidator_34", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, minBillQty);
                addPurBatchErrorMsg(extend, msg, validateLevel);
            }
            if (matPackingBaseQty.compareTo(BigDecimal.ZERO) != 0
                && !isDivideToInt(baseQty, matPackingBaseQty)) {
                BigDecimal packingBillQty =
                    getDesQty(matPackingBaseQty, qty, baseQty, (DynamicObject)entry.get("unit"));
                String msg = validateLevel.equals("C")
                    ? String.format(
                        ResManager.loadKDString("第%1$s行，订单数量应为物料采购信息中包装批量%2$s的整数倍，请修改。",
                            "BatXPurOrderBillSrcBillValidator_35", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, packingBillQty)
                    : String.format(
                        ResManager.loadKDString("第%1$s行，订单数量不符合物料采购信息中包装批量%2$s的整数倍，是否继续？",
                            "BatXPurOrderBillSrcBillValidator_36", "scmc-pm-opplugin", new Object[] {}),
                        rowIndex, packingBillQty);
                addPurBatchErrorMsg(extend, msg, validateLevel);
            }
        }
    }

    /**
     * Builds the source list map for one bill, keyed by getDimenKey, and adds group ancestors into
     * the caller's ancestorMap. It returns an empty map unless all of the following hold: the
     * operation is submit, the bill has an org, that org's level is not "A" and its source is "A".
     * Otherwise validate's lookups all miss and the material limits apply.
     */
    private Map<String, List<SourceListInfo>> querySourceListInfo(DynamicObject batXBill,
        Map<Long, Map<String, Object>> purOrderData, Map<Long, String> valiLevelMap, Map<Long, String> valiSourceMap,
        Set<Long> allSBEntryIds, Map<Long, List<Long>> ancestorMap) {
        Map<String, List<SourceListInfo>> sourceListInfoMap = new HashMap<>(10);
        if (batXBill == null || purOrderData == null || !"submit".equals(this.getOperateKey())) {
            return sourceListInfoMap;
        }
        if (batXBill == null) {
            return sourceListInfoMap;
        }
        DynamicObject orgDym = (DynamicObject)batXBill.get("org");
        if (orgDym == null) {
            return sourceListInfoMap;
        }
        Long orgId = (Long)orgDym.getPkValue();
        // 单据组织批量控制方式参数
        String validateLevel = valiLevelMap.get(orgId);
        // 单据组织批量控制选择依据参数
        String validateSource = valiSourceMap.get(orgId);
        if ("A".equals(validateLevel) || !"A".equals(validateSource)) {
            return sourceListInfoMap;
        }
        // 供应商ID，只取于一条
        Long supplierId = null;
        DynamicObjectCollection entrys = batXBill.getDynamicObjectCollection("entryentity");

        // 按单据日期分组：{"materialIds":{},"materialGrpIds":{}}
        Map<Date, Map<String, Set<Long>>> groupByDate = new HashMap<>(10);
        // 叶子节点物料分组id
        Set<Long> allLeafGroupIds = new HashSet<>();
        // Rows are grouped by the order's biztime because each query filters source list periods
        // by a single date. Rows with the same date share one query. Only rows whose source entry
        // is in allSBEntryIds and found in purOrderData are considered.
        for (DynamicObject entry : entrys) {
            long xsBillEntryId = entry.getLong("xsbillentryid");
            if (!allSBEntryIds.contains(xsBillEntryId)) {
                continue;
            }
            Map<String, Object> data = purOrderData.get(xsBillEntryId);
            if (data == null) {
                continue;
            }
            DynamicObject supplier = (DynamicObject)entry.get("supplier");
            if (supplier == null) {
                continue;
            }
            // The first row that has a supplier fixes supplierId for every query of this bill.
            // Rows naming another supplier build lookup keys with their own supplier id, so they
            // find no entry loaded here.
            if (supplierId == null) {
                supplierId = (Long)supplier.getPkValue();
            }
            // 读取采购订单的单据日期
            Object biztimeObj = data.get("biztime");
            // Rows whose order has no biztime are left out, in line with validate, which requires
            // a biztime before it looks anything up.
            if (biztimeObj == null) {
                continue;
            }
            Date biztime = (Date)biztimeObj;
            Map<String, Set<Long>> dateMap = groupByDate.get(biztime);
            Set<Long> materialIds;
            Set<Long> materialGrpIds;
            if (dateMap == null) {
                dateMap = new HashMap<>(3);
                materialIds = new HashSet<>(10);
                materialGrpIds = new HashSet<>(10);
                dateMap.put("materialIds", materialIds);
                dateMap.put("materialGrpIds", materialGrpIds);
            } else {
                materialIds = dateMap.get("materialIds");
                materialGrpIds = dateMap.get("materialGrpIds");
            }
            DynamicObject material = (DynamicObject)entry.get("material");
            // A row without a material contributes nothing, and a date map created for it is not
            // stored.
            if (material == null) {
                continue;
            }
            DynamicObject master = (DynamicObject)material.get("masterid");
            if (master != null) {
                materialIds.add((Long)master.getPkValue());
                DynamicObject group = (DynamicObject)master.get("group");
                if (group != null) {
                    Long groupId = (Long)group.getPkValue();
                    materialGrpIds.add(groupId);
                    allLeafGroupIds.add(groupId);
                }
            }
            // Putting the map into groupByDate is what registers a newly created date map. For an
            // existing map it only stores the same references again.
            dateMap.put("materialIds", materialIds);
            dateMap.put("materialGrpIds", materialGrpIds);
            groupByDate.put(biztime, dateMap);
        }
        // Ancestors are fetched once for all leaf groups of the bill. The result is also copied
        // into ancestorMap for the fallback walk in validate.
        Map<Long, List<Long>> computedAncestorMap = MaterialHelper.queryMaterialGroupAncestors(allLeafGroupIds);
        ancestorMap.putAll(computedAncestorMap);
        for (Map.Entry<Date, Map<String, Set<Long>>> dateEntry : groupByDate.entrySet()) {
            Set<Long> materialGrpIds = dateEntry.getValue().get("materialGrpIds");
            // Iterating over a copy lets ancestors be added to materialGrpIds without changing the
            // set being walked. Each date's group set then covers its leaf groups and all their
            // ancestors, so one query returns group-level source lists at any depth.
            Set<Long> localLeafIds = new HashSet<>(materialGrpIds);
            for (Long leafId : localLeafIds) {
                List<Long> ancestors = computedAncestorMap.get(leafId);
                if (ancestors != null) {
                    materialGrpIds.addAll(ancestors);
                }
            }
        }
        for (Map.Entry<Date, Map<String, Set<Long>>> entry : groupByDate.entrySet()) {
            Date bizTime = entry.getKey();
            Map<String, Set<Long>> dateMap = entry.getValue();
            Set<Long> materialIds = dateMap.get("materialIds");
            Set<Long> materialGrpIds = dateMap.get("materialGrpIds");
            // A date whose rows had no material master is skipped, so group ids alone never
            // trigger a query.
            if (bizTime == null || orgId == null || supplierId == null || materialIds == null
                || materialIds.isEmpty()) {
                continue;
            }
            Map<String, List<SourceListInfo>> queryResult =
                doQuerySourceList(orgId, supplierId, bizTime, materialIds, materialGrpIds);
            if (queryResult == null || queryResult.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, List<SourceListInfo>> resultEntry : queryResult.entrySet()) {
                List<SourceListInfo> resultInfos = resultEntry.getValue();
                if (resultInfos == null || resultInfos.isEmpty()) {
                    continue;
                }
                String key = resultEntry.getKey();
                // Lists found under the same key on different dates are concatenated. A key can
                // therefore hold periods from several queries, and validatePurBatch picks the
                // period that contains the row's date.
                List<SourceListInfo> sourceListInfos =
                    sourceListInfoMap.get(key) == null ? new ArrayList<>(3) : sourceListInfoMap.get(key);
                sourceListInfos.addAll(resultInfos);
                sourceListInfoMap.put(key, sourceListInfos);
            }
        }
        return sourceListInfoMap;
    }

    private Map<String, List<SourceListInfo>> doQuerySourceList(Long orgId, Long supplierId, Date bizTime,
        Set<Long> materialIds, Set<Long> materialGroupIds) {
        Map<String, List<SourceListInfo>> sourceListInfoMap = new HashMap<>(10);

        // The filters select audited, enabled and unfrozen source list entries for the org and the
        // supplier whose period contains bizTime. Matching entries are either material-type
        // entries for the given masters or, when group ids exist, group-type entries for those
        // groups.
        QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        QFilter q3 = new QFilter("org", "=", orgId);
        QFilter q4 = new QFilter("supplier", "=", supplierId);
        QFilter q5 = new QFilter("entryentity.effectdate", "<=", bizTime);
        QFilter q6 = new QFilter("entryentity.expirydate", ">=", bizTime);
        QFilter q7 = null;
        QFilter q71 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIAL.getValue());
        QFilter q72 = new QFilter("entryentity.material.masterid", "in", materialIds);
        QFilter q8 = new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue());

        // With no group ids, the type filter has only the material branch.
        if (materialGroupIds.isEmpty()) {
            q7 = q71.and(q72);
        } else {
            QFilter q73 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIALGROUP.getValue());
            QFilter q74 = new QFilter("entryentity.materialsort", "in", materialGroupIds);
            q7 = q71.and(q72).or(q73.and(q74));
        }

        try (DataSet query = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_sourcelist",
            "id,org,supplier,status,enable,entryentity.type type,entryentity.material.masterid material,"
                + "entryentity.materialsort materialsort,entryentity.effectdate effectdate,entryentity.expirydate expirydate,"
                + "entryentity.minbillbaseqty minbillbaseqty,entryentity.maxbillbaseqty maxbillbaseqty,"
                + "entryentity.packingbaseqty packingbaseqty",
            new QFilter[] {q1, q2, q3, q4, q5, q6, q7, q8}, null)) {
            if (query == null || query.isEmpty()) {
                return sourceListInfoMap;
            }
            for (Row row : query) {
                String type = row.getString("type");
                Long materialId = 0L;
                Long materialGroupId = 0L;
                // Material rows keep their master id with a group of 0, and group rows keep their
                // group id with a material of 0, which gives the same key shapes that validate
                // builds. A row whose type matches neither gets 0 for both.
                if (SourceListTypeEnum.MATERIAL.getValue().equals(type)) {
                    materialId = row.getLong("material");
                } else if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(type)) {
                    materialGroupId = row.getLong("materialsort");
                }
                Long sourceListOrgId = row.getLong("org");
                Long sourceListSupplierId = row.getLong("supplier");
                BigDecimal minorderbaseqty = row.getBigDecimal("minbillbaseqty");
                BigDecimal maxorderbaseqty = row.getBigDecimal("maxbillbaseqty");
                BigDecimal packingbaseqty = row.getBigDecimal("packingbaseqty");
                Date effectdate = row.getDate("effectdate");
                Date expirydate = row.getDate("expirydate");
                String dimenKey = getDimenKey(sourceListOrgId, materialId, materialGroupId, sourceListSupplierId);
                List<SourceListInfo> sourceListInfos = sourceListInfoMap.get(dimenKey);
                if (sourceListInfos == null) {
                    sourceListInfos = new ArrayList<>(5);
                }
                sourceListInfos.add(
                    new SourceListInfo(effectdate, expirydate, minorderbaseqty, maxorderbaseqty, packingbaseqty));
                sourceListInfoMap.put(dimenKey, sourceListInfos);
            }
        }
        return sourceListInfoMap;
    }

    /**
     * Query columns with aliases. The last two reach into the delivery-plan entries and make the
     * result hold one row per plan row. The alias names become the keys of the data maps read in
     * validate.
     */
    private static final String[] selectedProps = {"org", "billstatus", "operatorgroup", "changestatus", "cancelstatus",
        "closestatus", "isvirtualbill", "exchangerate", "exchangetype", "settlecurrency.priceprecision settlePricePrecision",
        "settlecurrency.amtprecision settleAmtPrecision", "currency.amtprecision currencyAmtPrecision", "istax", "biztime",
        "inputamount", "billentry.id entryid", "billentry.material material", "billentry.unit unit", "billentry.qty qty",
        "billentry.baseqty baseqty", "billentry.baseunit.precision baseunit_precision",
        "billentry.baseunit.precisionaccount baseunit_precisionaccount", "billentry.price price",
        "billentry.taxrate taxrate", "billentry.priceandtax priceandtax", "billentry.discounttype discounttype",
        "billentry.discountrate discountrate", "billentry.discountamount discountamount",
        "billentry.rowclosestatus rowclosestatus", "billentry.iscontrolqty iscontrolqty",
        "billentry.receiverateup receiverateup", "billentry.receivebaseqtyup receivebaseqtyup",
        "billentry.joinbaseqty joinbaseqty", "billentry.joinpayablebaseqty joinpayablebaseqty",
        "billentry.iscontrolamountup iscontrolamountup", "billentry.amountup amountup",
        "billentry.joinamount joinamount", "billentry.performamount performamount", "billentry.amountandtax amountandtax",
        "billentry.purbillentry_deliver.planqty planqty", "billentry.purbillentry_deliver.planreceiveqty planreceiveqty"};

    /**
     * Every alias from selectedProps except planqty and planreceiveqty, so distinct over these
     * gives one row per order entry. A column added to selectedProps reaches PurOrderData only if
     * it is also listed here.
     */
    private static final String[] selectedFields =
        {"org", "billstatus", "operatorgroup", "changestatus", "cancelstatus", "closestatus", "isvirtualbill",
            "exchangerate", "exchangetype", "settlePricePrecision", "settleAmtPrecision", "currencyAmtPrecision", "istax",
            "biztime", "inputamount", "entryid", "material", "unit", "qty", "baseqty", "baseunit_precision",
            "baseunit_precisionaccount", "price", "taxrate", "priceandtax", "discounttype", "discountrate",
            "discountamount", "rowclosestatus", "iscontrolqty", "receiverateup", "receivebaseqtyup", "joinbaseqty",
            "joinamount", "joinpayablebaseqty", "iscontrolamountup", "amountup", "performamount", "amountandtax"};

    /**
     * Maps each org id to the named parameter's value. When no parameters were loaded, every org
     * in orgIds gets defValue. Otherwise each returned key is parsed as an org id, and a missing,
     * non-string or blank value becomes defValue. Orgs absent from a non-empty allParams get no
     * entry. Example: key "100" with purbatchcontrol "" maps 100 to "A".
     */
    private Map<Long, String> getParamByKey(Set<Long> orgIds, Map<String, Map<String, Object>> allParams, String paramKey,
        String defValue) {
        HashMap<Long, String> result = new HashMap<>();
        if (allParams == null || allParams.isEmpty()) {
            orgIds.forEach(orgId -> {
                result.put(orgId, defValue);
            });
            return result;
        }
        for (Map.Entry<String, Map<String, Object>> entry : allParams.entrySet()) {
            Map<String, Object> value = entry.getValue();
            String resultKey = entry.getKey();
            if (value == null || resultKey == null) {
                continue;
            }
            Object paramValueObj = value.get(paramKey);

            String paramValue = paramValueObj instanceof String && StringUtils.isNotBlank((String)paramValueObj)
                ? (String)paramValueObj : defValue;

            result.put(Long.parseLong(resultKey), paramValue);
        }
        return result;
    }

    /**
     * Joins the four ids with underscores. Example: org 1, material 0, group 7 and supplier 9 give
     * "1_0_7_9".
     */
    private String getDimenKey(Long orgId, Long materialId, Long materialGroupId, Long supplierId) {
        StringBuilder sb = new StringBuilder();
        sb.append(orgId).append("_").append(materialId).append("_").append(materialGroupId).append("_")
            .append(supplierId);
        return sb.toString();
    }

    /**
     * Level "B" turns a batch message into a warning. Every other level, including "C", produces
     * an error.
     */
    private void addPurBatchErrorMsg(ExtendedDataEntity data, String msg, String valiLevel) {
        ErrorLevel level = ErrorLevel.Error;
        if ("B".equals(valiLevel)) {
            level = ErrorLevel.Warning;
        }
        addMessage(data, msg, level);
    }

    /**
     * Converts a base-unit limit to the row's unit using the row's own ratio of afterqty to
     * afterbaseqty, at the unit's precision, which is 10 when unset. A precisionaccount of "3"
     * rounds up, "2" rounds down, and anything else rounds half up. Example: limit 500, qty 60,
     * baseQty 600 and precision 2 give 30000 / 600 = 50.00.
     */
    private BigDecimal getDesQty(BigDecimal srcBaseQty, BigDecimal qty, BigDecimal baseQty, DynamicObject unit) {
        int precision = unit.get("precision") == null ? 10 : (Integer)unit.get("precision");
        String precisionAccount = (String)unit.get("precisionaccount");
        // 数量精度方式
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if ("3".equals(precisionAccount)) {
            roundingMode = RoundingMode.UP;
        } else if ("2".equals(precisionAccount)) {
            roundingMode = RoundingMode.DOWN;
        }
        return srcBaseQty.multiply(qty).divide(baseQty, precision, roundingMode);
    }

    /**
     * True when qty1 is an exact multiple of qty2. Every caller first checks that qty2 is not
     * zero.
     */
    private boolean isDivideToInt(BigDecimal qty1, BigDecimal qty2) {
        BigDecimal remainder = qty1.remainder(qty2);
        return remainder.compareTo(BigDecimal.ZERO) == 0;
    }
}
