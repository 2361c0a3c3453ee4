// Stand-in for the base platform's business data statuses (the one the app uses).
package kd.swc.hsbp.common.enums;

public enum BizDataStatusEnum {
    HSAS_DISABLED("0");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
