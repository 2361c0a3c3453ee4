// Stand-in for the base platform's payslip release states.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    RELEASEING("2"), RELEASED("3");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
