// Stand-in for the neighbour module kd.mpscmm.msbd: written from this project's callers only.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * 数值工具：null 按 0 处理.
 */
public class BigDecimalUtil {

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** null 或 0. */
    public static boolean isBlank(BigDecimal value) {
        return nz(value).signum() == 0;
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    public static boolean isZero(BigDecimal value) {
        return isBlank(value);
    }

    /** a > b. */
    public static boolean largeThan(BigDecimal a, BigDecimal b) {
        return nz(a).compareTo(nz(b)) > 0;
    }

    /** a < b. */
    public static boolean lessThan(BigDecimal a, BigDecimal b) {
        return nz(a).compareTo(nz(b)) < 0;
    }

    public static boolean notEquals(BigDecimal a, BigDecimal b) {
        return nz(a).compareTo(nz(b)) != 0;
    }

    /** value / 100. */
    public static BigDecimal div100(BigDecimal value) {
        return nz(value).movePointLeft(2);
    }

    /** base x (1 + rate). */
    public static BigDecimal getByGrowRate(BigDecimal base, BigDecimal rate) {
        return nz(base).multiply(BigDecimal.ONE.add(nz(rate)));
    }
}
