package com.talriza.wifiplay.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalUtils {

    /**
     * dividend / divisor rounded half-up to scale decimals: 300 / 600 with scale 3 gives 0.5.
     */
    public static double divide2(double dividend, double divisor, int scale) {
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
