// Stand-in for the base platform's operations on business data.
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {
    OPERATE_MANUAL_ADD("1"), OPERATE_MANUAL_ABANDON("2"), OPERATE_MANUAL_UPDATE("3");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
