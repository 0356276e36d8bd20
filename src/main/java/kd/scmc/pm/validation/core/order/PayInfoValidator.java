/*
 * Validates purchase order payment data and adds an error message for each failure. It can first
 * run the inherited amount-plan check. Then, for each bill, it checks the invoice business type,
 * the payment condition, and whether the payment mode fits the business type. Both
 * preparePropertys and validate install a copy of the purchase order's plan field mapping as the
 * validation map before calling the inherited behaviour.
 */
package kd.scmc.pm.validation.core.order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;

/**
 * 校验采购订单的付款信息.
 */
public class PayInfoValidator extends AmountPlanValidator {

	// 自定义参数：是否校验金额计划
	public static String PARA_ISCHECKAMOUNTPLAN = "ischeckamountplan";

	/**
	 * The mapping is set before super.preparePropertys() so the inherited call runs with it in
	 * place; the four added fields are the ones validate reads.
	 */
	@Override
	public Set<String> preparePropertys() {
        super.setValidation(new HashMap<>(PurOrderBillHelper.getPlanCommonFieldMapping()));
        Set<String> pros = super.preparePropertys();
		pros.add("invoicebiztype");
		pros.add("paycondition");
		pros.add("biztype");
		pros.add("paymode");
		return pros;
	}

	@Override
	public void validate() {
		Map<String, Object> validation = this.getValidation();
		if (validation == null){
		    validation = new HashMap<>(8);
        }
		// customparameter has to be read before the next line replaces the validation map, or its
		// value would be lost.
		String customparameter = (String) validation.get("customparameter");
		super.setValidation(new HashMap<>(PurOrderBillHelper.getPlanCommonFieldMapping()));
		// The inherited amount-plan check runs only when the ischeckamountplan value inside
		// customparameter equals true in any letter case.
		if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKAMOUNTPLAN))){
            super.validate();
        }
        // Without an app id, the invoice type, payment condition and payment mode checks are all
        // skipped for every bill.
        String appId = this.getValidateContext().getBillEntityType().getAppId();
        if (appId == null) {
            return;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String bizCloudId = appInfo.getCloudId();
        // Allowed invoice business types are those whose mulbiz field holds the app's cloud id;
        // they are loaded once and shared by all bills.
        QFilter bizCloudQfilter = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
        Map<Object, DynamicObject> bizCloudInvoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache(
				"bd_invoicebiztype", "id",
				new QFilter[] { bizCloudQfilter });
		// If none are found the list stays empty, so every bill that has an invoice business type
		// is rejected.
		List<Object> bizTypeIdList = new ArrayList<Object>(8);
        if (bizCloudInvoiceBizTypeMap != null && !bizCloudInvoiceBizTypeMap.isEmpty()) {
            bizTypeIdList.addAll(bizCloudInvoiceBizTypeMap.keySet());
        }
		for(ExtendedDataEntity data : this.dataEntities){
			DynamicObject bill = data.getDataEntity();
			DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
			// 校验发票类别是否为当前应用所属云可用的发票类别
            if (invoiceBizType != null && !bizTypeIdList.contains(invoiceBizType.getPkValue())) {
                this.addMessage(data,
                    String.format(ResManager.loadKDString("发票类别“%1$s”不是供应链云领域可用的发票类别。", "PayInfoValidator_0",
                        "scmc-pm-opplugin", new Object[0]), invoiceBizType.get("number")),
                    ErrorLevel.Error);
            }

			// 校验采购付款条件是否适用
            if (MetadataUtils.checkProperty(bill, "paycondition")) {
    			// Applies only when the bill has a paycondition property; a condition fails when
    			// orderbill is false and it has no recpaydim value, so a recpaydim value lets it
    			// pass.
    			DynamicObject payCondition = bill.getDynamicObject("paycondition");
    			if (payCondition != null && Boolean.FALSE.equals(payCondition.getBoolean("orderbill")) 
    					&& (!payCondition.containsProperty("recpaydim") || payCondition.get("recpaydim") == null)){
    				this.addMessage(data, 
    						String.format(ResManager.loadKDString("付款条件“%1$s”不是采购订单可用的付款条件。", 
    								"PayInfoValidator_1", "scmc-pm-opplugin", new Object[0]), payCondition.get("number")),
    						ErrorLevel.Error);
    			}
            }
			// 业务类型为赊购则付款方式不允许选择现购
			DynamicObject bizType = bill.getDynamicObject("biztype");
			String payMode = bill.getString("paymode");
			// A credit business type per BizCategoryHelper requires the payment mode to equal
			// PayModeEnum.CREDIT's value; any other value, including null, is reported.
			if (bizType != null && BizCategoryHelper.isCredit((Long) bizType.getPkValue()) && !PayModeEnum.CREDIT.getValue().equals(payMode)) {
				this.addMessage(data, String.format(
						ResManager.loadKDString("业务类型为“%1$s”时，付款方式“%2$s”不能为现购。", "PayInfoValidator_2", "scmc-pm-opplugin", new Object[0]),
						bizType.getString("number"), payMode), ErrorLevel.Error);
			}
		}
	}
}
