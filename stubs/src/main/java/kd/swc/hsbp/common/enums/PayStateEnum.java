// Stand-in for the base platform's pay states.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNPAY("1", "未发放"), PREPAREPAY("2", "付款准备"), PAYING("3", "付款中"), PAID("4", "已付款"), PAYFAIL("5", "付款失败");

    private final String code;
    private final String desc;

    PayStateEnum(String code, String desc) {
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
        for (PayStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return null;
    }
}
