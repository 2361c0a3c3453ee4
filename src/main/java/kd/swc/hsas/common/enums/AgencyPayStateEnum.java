/* Agency pay state of a pay detail. */
package kd.swc.hsas.common.enums;

public enum AgencyPayStateEnum {
    NOT_GENERATE("0");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
