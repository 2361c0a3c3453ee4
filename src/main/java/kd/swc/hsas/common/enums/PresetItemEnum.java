/* The preset columns A..M of a salary data migration template, in order. */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public enum PresetItemEnum {
    EMPNUMBER("A", 10001L, 1030L, "工号", "PresetItemEnum_0"),
    NAME("B", 10002L, 1030L, "姓名", "PresetItemEnum_1"),
    SALARYFILE("C", 10003L, 1030L, "薪资档案编号", "PresetItemEnum_2"),
    CERTNUMBER("D", 10004L, 1030L, "证件号码", "PresetItemEnum_3"),
    CALORG("E", 10005L, 1030L, "薪资核算组织", "PresetItemEnum_4"),
    PAYROLLGROUP("F", 10006L, 1030L, "薪资核算组", "PresetItemEnum_5"),
    PERIODTYPE("G", 10007L, 1030L, "期间类型", "PresetItemEnum_6"),
    PERIOD("H", 10008L, 1030L, "核算期间", "PresetItemEnum_7"),
    PERIODSTART("I", 10009L, 1050L, "期间开始日期", "PresetItemEnum_8"),
    PERIODEND("J", 10010L, 1050L, "期间结束日期", "PresetItemEnum_9"),
    PAYDATE("K", 10011L, 1050L, "支付日期", "PresetItemEnum_10"),
    CURRENCY("L", 10012L, 1030L, "核算币种", "PresetItemEnum_11"),
    CALTIMES("M", 10013L, 1010L, "期间内核算次数", "PresetItemEnum_12");

    /**
     * Template column letter this preset item is matched to.
     */
    private final String matchColumn;
    private final Long itemId;
    private final Long dataTypeId;
    private final String comment;
    private final String resKey;

    PresetItemEnum(String matchColumn, Long itemId, Long dataTypeId, String comment, String resKey) {
        this.matchColumn = matchColumn;
        this.itemId = itemId;
        this.dataTypeId = dataTypeId;
        // Fallback text only; getComment resolves it through resKey on every call.
        this.comment = comment;
        this.resKey = resKey;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public Long getItemId() {
        return itemId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    /**
     * Loads the text on each call, so the result follows the current language, and a new
     * LocaleString is returned each time.
     */
    public LocaleString getComment() {
        return new LocaleString(ResManager.loadKDString(comment, resKey, "swc-hsas-common"));
    }
}
