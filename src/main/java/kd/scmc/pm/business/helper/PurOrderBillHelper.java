/*
 * Detects whether a purchase order's prepayment total changes across a save. getPrePayAmountSum
 * stores each bill's total in the operation option before the save. compareAndExcuteEvent reloads
 * the bills afterwards, recomputes the totals and records the ids whose total differs. Both use
 * sumPrePayAmount and key values by getBillPayMountKey, so the same option object must reach both
 * calls. The class also supplies the payment plan field mapping used to build a CommonContext.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * 采购订单
 */
public class PurOrderBillHelper {

    private static final Log log = LogFactory.getLog(PurOrderBillHelper.class);

    /**
     * 付款计划字段映射：金额计划通用字段 -> 采购订单字段
     */
    public static Map<String, String> getPlanCommonFieldMapping() {
        Map<String, String> mapping = new HashMap<>(8);
        mapping.put("entryentity", "purbillentry_pay");
        mapping.put("rate", "payrate");
        mapping.put("amount", "payamount");
        mapping.put("totalamount", "totalallamount");
        mapping.put("currency", "settlecurrency");
        mapping.put("israte", "ispayrate");
        return mapping;
    }

    /**
     * 付款计划的金额计划上下文
     */
    public static CommonContext getPayPlanCommonText(String entityKey) {
        return new CommonContext(getPlanCommonFieldMapping());
    }

    /**
     * 单据预付金额合计在操作参数中的 key
     */
    public static String getBillPayMountKey(Long billId) {
        // Example: bill 1001 gives the key billprepayamount_1001.
        return "billprepayamount_" + billId;
    }

    /**
     * 把各单据的预付金额合计（字符串）记入操作参数，供保存后比较
     */
    public static void getPrePayAmountSum(DynamicObject[] bills, OperateOption option) {
        for (DynamicObject bill : bills) {
            // The total is stored as text and parsed back with new BigDecimal later; compareTo
            // ignores scale, so 10 and 10.00 still match.
            option.setVariableValue(getBillPayMountKey((Long) bill.getPkValue()), sumPrePayAmount(bill).toString());
        }
    }

    /**
     * 保存后重新加载源单，预付金额合计与保存前记下的（没有记下时为 0）不同时记日志，
     * 并把这些单据 id 以逗号分隔记入操作参数 prepaychangedbillids
     */
    public static void compareAndExcuteEvent(Set<?> srcBillIds, String entityKey, OperateOption option) {
        // Nothing is loaded or written when there are no ids or no entity key.
        if (srcBillIds == null || srcBillIds.isEmpty() || StringUtils.isBlank(entityKey)) {
            return;
        }
        // 经 JSON 反序列化的 id 可能是 Integer
        List<Long> ids = srcBillIds.stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList());
        List<String> changedIds = new ArrayList<>();
        // Only the payment plan fields that sumPrePayAmount reads are loaded.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey,
                "id,purbillentry_pay.isprepay,purbillentry_pay.pretimepoint,purbillentry_pay.payamount",
                new QFilter[] { new QFilter("id", "in", ids) });
        for (DynamicObject bill : bills) {
            Long id = (Long) bill.getPkValue();
            // A bill with no stored value is compared against 0, so any nonzero prepayment counts
            // as a change.
            BigDecimal before = new BigDecimal(String.valueOf(option.getVariableValue(getBillPayMountKey(id), "0")));
            BigDecimal after = sumPrePayAmount(bill);
            if (before.compareTo(after) != 0) {
                log.info("采购订单预付金额已变化，id：" + id + "，" + before + " -> " + after);
                changedIds.add(String.valueOf(id));
            }
        }
        if (!changedIds.isEmpty()) {
            // The key is set only when something changed; otherwise any earlier value stays as it
            // was.
            option.setVariableValue("prepaychangedbillids", String.join(",", changedIds));
        }
    }

    /**
     * 预付金额合计：预付且预付时点为 B 或空的付款计划行
     */
    private static BigDecimal sumPrePayAmount(DynamicObject bill) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject pay : bill.getDynamicObjectCollection("purbillentry_pay")) {
            String preTimePoint = pay.getString("pretimepoint");
            // The blank time point is matched as a single space, not an empty string; a row that
            // is not prepaid never counts.
            if (pay.getBoolean("isprepay") && ("B".equals(preTimePoint) || " ".equals(preTimePoint))) {
                sum = sum.add(pay.getBigDecimal("payamount"));
            }
        }
        return sum;
    }
}
