// Stand-in for the base platform's constants.
package kd.swc.hsbp.common.constants;

public class SWCConstants {
    public static final String SWC_ROUETE = "swc";
}
