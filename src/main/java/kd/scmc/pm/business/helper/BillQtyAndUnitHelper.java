/*
 * Converts quantities between a material's units. getUnitRateConv finds the rate in
 * bd_multimeasureunit. getDesQtyConv multiplies by that rate and rounds to the target unit's
 * precision, using the rounding mode getUnitRoundingMode picks from the unit's precision account.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数量与计量单位换算
 */
public class BillQtyAndUnitHelper {

    /**
     * 单位精度舍入方式：3 进位，2 舍位，其余四舍五入
     */
    public static RoundingMode getUnitRoundingMode(String precisionAccount) {
        if ("3".equals(precisionAccount)) {
            return RoundingMode.UP;
        } else if ("2".equals(precisionAccount)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * 物料的单位换算率：1 源单位 = 换算率 × 目标单位。同一单位为 1，没有换算关系时为 null。
     * 换算关系取自 bd_multimeasureunit（1 measureunitid = numerator / denominator desmuid），正向、反向均可。
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId == null || desUnitId == null) {
            return null;
        }
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        List<Long> unitIds = Arrays.asList(srcUnitId, desUnitId);
        // Both unit ids are allowed on either side, so a single query finds either a forward row
        // or a reverse row.
        QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("measureunitid", "in", unitIds))
                .and(new QFilter("desmuid", "in", unitIds));
        // The first row matching either direction wins; any other row is skipped.
        for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit",
                "measureunitid,desmuid,numerator,denominator", filter.toArray())) {
            BigDecimal numerator = row.getBigDecimal("numerator");
            BigDecimal denominator = row.getBigDecimal("denominator");
            if (srcUnitId.equals(row.getLong("measureunitid")) && desUnitId.equals(row.getLong("desmuid"))) {
                // Forward row: 1 measureunitid = numerator / denominator desmuid. For example, a
                // box-to-piece row of 12/1 gives 12.
                return numerator.divide(denominator, MathContext.DECIMAL128);
            } else if (desUnitId.equals(row.getLong("measureunitid")) && srcUnitId.equals(row.getLong("desmuid"))) {
                // A reverse row is inverted: the same 12/1 row, read from piece to box, gives
                // 1/12, which is about 0.0833 to 34 digits.
                return denominator.divide(numerator, MathContext.DECIMAL128);
            }
        }
        return null;
    }

    /**
     * 源单位数量换算为目标单位数量，按目标单位的精度和舍入方式取位；没有换算关系时为 null。
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null || srcQty == null) {
            return null;
        }
        BigDecimal rate = getUnitRateConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (rate == null) {
            return null;
        }
        // Example: 7 pieces to boxes at 1/12 gives 0.5833…, which becomes 1 at precision 0 with
        // rounding UP, or 0 with DOWN.
        return srcQty.multiply(rate).setScale(desUnit.getInt("precision"),
                getUnitRoundingMode(desUnit.getString("precisionaccount")));
    }
}
