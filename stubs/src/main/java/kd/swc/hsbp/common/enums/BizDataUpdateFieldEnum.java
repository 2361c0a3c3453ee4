// Stand-in for the base platform's business data fields that modification records name.
package kd.swc.hsbp.common.enums;

public enum BizDataUpdateFieldEnum {
    AUDITSTATUS("auditstatus"), BSLED("bsled");

    private final String code;

    BizDataUpdateFieldEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
