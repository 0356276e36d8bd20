/*
 * Validates purchase order lines on bills whose creation type is API; bills created any other way
 * are left alone. For each line, validate runs two independent checks. The first is that quantity
 * and auxiliary quantity agree with the material's unit conversion rate in its configured
 * direction. The second is that a fixed discount amount does not exceed the line's tax-inclusive
 * amount. preparePropertys requests the header fields these checks read. Problems become error
 * messages on the bill; nothing is thrown.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 采购订单接口创建单据的数据校验
 */
public class BillOrderApiDataValidator extends AbstractValidator {

    // 单位换算方向（D-不校验  B-数量=辅助数量*rate A-辅助数量=数量*rate）
    private static final String UNIT_CONVERT_DIR_A = "A";
    private static final String UNIT_CONVERT_DIR_B = "B";
    private static final String UNIT_CONVERT_DIR_D = "D";

    @Override
    public Set<String> preparePropertys() {
        // The header fields read by validate and validateEntryDiscountAmount are added to the
        // parent's set, so they are requested along with the rest.
        Set<String> propertys = super.preparePropertys();
        propertys.add("settlecurrency");
        propertys.add("istax");
        propertys.add("billcretype");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject data = entity.getDataEntity();
            String billCreType = data.getString("billcretype");
            // Only bills the helper classifies as API-created are checked, and bills without lines
            // are skipped.
            if (BillImportHelper.isAPI(billCreType)) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");
                if (entrys == null || entrys.isEmpty()) {
                    continue;
                }
                for (DynamicObject entry : entrys) {
                    // Both checks run on every line and each may add its own message, so one line
                    // can produce two errors.
                    validateEntryUnit2ndConvert(entity, entry);
                    validateEntryDiscountAmount(entity, data, entry);
                }
            }
        }
    }

    // 折扣方式为折扣额时，折扣额不能大于含税金额
    private void validateEntryDiscountAmount(ExtendedDataEntity entity, DynamicObject data, DynamicObject entry) {
        String discountType = entry.getString("discounttype");
        // Only the fixed-amount discount type is checked; any other type returns at once.
        if (!DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            return;
        }
        BigDecimal discountAmount = entry.getBigDecimal("discountamount");
        // A missing, zero or negative discount, or a missing or non-positive quantity, leaves
        // nothing to compare.
        if (discountAmount == null || BigDecimal.ZERO.compareTo(discountAmount) >= 0) {
            return;
        }
        BigDecimal qty = entry.getBigDecimal("qty");
        if (qty == null || BigDecimal.ZERO.compareTo(qty) >= 0) {
            return;
        }
        DynamicObject settleCurrency = data.getDynamicObject("settlecurrency");
        // Without a settlement currency ten decimal places are used. The discount and the computed
        // amount are both rounded HALF_UP to this same scale, so they compare like for like.
        int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);

        // 不含税时含税金额 = 数量 * 单价 * (1 + 税率/100)
        BigDecimal amountAndTax = BigDecimal.ZERO;
        boolean isTax = data.getBoolean("istax");
        // On a tax-inclusive bill the amount is quantity × tax-inclusive price. If that price is
        // missing the amount stays zero, so any positive discount is rejected.
        if (isTax) {
            BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
            if (priceAndTax != null) {
                amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            }
        } else {
            BigDecimal price = entry.getBigDecimal("price");
            if (price != null) {
                BigDecimal taxRate = entry.getBigDecimal("taxrate");
                if (taxRate == null) {
                    taxRate = BigDecimal.ZERO;
                }
                // A missing tax rate counts as zero. Example: qty 2, price 50 and tax rate 13 give
                // 2 × 50 × 1.13 = 113.00 at two decimals; a discount of 120 fails and 113 passes.
                BigDecimal oneAddTaxRate = BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100")));
                amountAndTax = qty.multiply(price).multiply(oneAddTaxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            }
        }

        // Equality is allowed; only a discount strictly above the amount produces an error.
        if (discountAmount.compareTo(amountAndTax) > 0) {
            int seq = entry.getInt("seq");
            String msg = ResManager.loadKDString("折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。", "BillTplPlugin_4", "scmc-pm-formplugin",
                    seq);
            addMessage(entity, msg, ErrorLevel.Error);
        }
    }

    // 校验数量与辅助数量符合辅助单位与计量单位的换算比例
    private void validateEntryUnit2ndConvert(ExtendedDataEntity entity, DynamicObject entry) {
        // =====1. group material field
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        // Lines without an inventory material, master material or auxiliary unit, or with
        // direction D, are not checked.
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        if (auxptyUnit == null) {
            return;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        if (UNIT_CONVERT_DIR_D.equals(unitConvertDir)) {
            return;
        }
        int seq = entry.getInt("seq");

        // =====2. group qty and auxQty field
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal auxQty = entry.getBigDecimal("auxqty");
        // A zero quantity or zero auxiliary quantity skips the check.
        if (BigDecimal.ZERO.compareTo(auxQty) == 0 || BigDecimal.ZERO.compareTo(qty) == 0) {
            return;
        }
        DynamicObject unit = entry.getDynamicObject("unit");
        if (unit == null) {
            return;
        }
        Long materialId = (Long) material.getPkValue();
        Long auxptyUnitId = (Long) auxptyUnit.getPkValue();
        Long unitId = (Long) unit.getPkValue();
        // Direction B: quantity must equal auxiliary quantity × the rate looked up with the
        // auxiliary unit first and the entry unit second, rounded to the entry unit's precision.
        // Example: auxQty 3, rate 12 and precision 0 give 36, so a quantity of 35 fails. compareTo
        // ignores scale, so 36 and 36.00 match.
        if (UNIT_CONVERT_DIR_B.equals(unitConvertDir)) {
            BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv(materialId, auxptyUnitId, unitId);
            if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
                return;
            }
            // The rate is rounded to ten decimals HALF_UP; a tiny rate that rounds to zero also
            // skips the check.
            unit2ndRate = unit2ndRate.setScale(10, RoundingMode.HALF_UP);
            if (BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
                return;
            }
            BigDecimal expectedQty = auxQty.multiply(unit2ndRate).setScale(unit.getInt("precision"),
                    RoundingMode.HALF_UP);
            if (expectedQty.compareTo(qty) != 0) {
                String msg = ResManager.loadKDString("物料明细第{0}行辅助数量与数量的换算比例不符合辅助单位与计量单位的换算比例。", "MSBD-D-320862", "scmc-pm-opplugin", seq);
                addMessage(entity, msg, ErrorLevel.Error);
            }
        } else if (UNIT_CONVERT_DIR_A.equals(unitConvertDir)) {
            // Direction A: auxiliary quantity must equal quantity × the rate from the entry unit
            // to the auxiliary unit. The result is rounded with the auxiliary unit's precision.
            BigDecimal unitRate = BillQtyAndUnitHelper.getUnitRateConv(materialId, unitId, auxptyUnitId);
            if (unitRate == null || BigDecimal.ZERO.compareTo(unitRate) == 0) {
                return;
            }
            unitRate = unitRate.setScale(10, RoundingMode.HALF_UP);
            if (BigDecimal.ZERO.compareTo(unitRate) == 0) {
                return;
            }
            // Example: qty 36, rate 0.0833333333 and auxiliary precision 2 give 2.9999999988,
            // which rounds to 3.00, so an auxiliary quantity of 3 passes.
            BigDecimal expectedQty = qty.multiply(unitRate).setScale(auxptyUnit.getInt("precision"), RoundingMode.HALF_UP);
            if (expectedQty.compareTo(auxQty) != 0) {
                String msg = ResManager.loadKDString("物料明细第{0}行辅助数量与数量的换算比例不符合辅助单位与计量单位的换算比例。", "MSBD-D-320862", "scmc-pm-opplugin", seq);
                addMessage(entity, msg, ErrorLevel.Error);
            }
        }

    }
}
