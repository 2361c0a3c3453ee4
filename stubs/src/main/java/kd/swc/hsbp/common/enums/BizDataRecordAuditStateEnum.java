// Stand-in for the base platform's audit states of business data.
package kd.swc.hsbp.common.enums;

public enum BizDataRecordAuditStateEnum {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核"), REJECT("R", "已驳回"), OBSOLETE("F", "已废弃");

    private final String code;
    private final String desc;

    BizDataRecordAuditStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static String getDesc(String code) {
        for (BizDataRecordAuditStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return null;
    }
}
