// Stand-in for the base platform's on-hold statuses.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_SAVE(1), STATUS_ONHOLD(2), STATUS_TOPAY(3), STATUS_RELEASE(4), STATUS_STOPPAY(5), ABANDON(6);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
