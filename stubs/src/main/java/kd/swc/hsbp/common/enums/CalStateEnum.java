// Stand-in for the base platform's calculation states (the one the app uses).
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    APPROVAL(4);

    private final int code;

    CalStateEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
