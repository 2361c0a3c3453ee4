/* Constants of accumulators. */
package kd.swc.hsas.common.constants;

public class AccumulatorConstants {

    /** Salary parameter row that holds the accumulator calculation control (acccalnoorder). */
    public static final Long ACCCALCONTROL_CFGID = 1L;
}
