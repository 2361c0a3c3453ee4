/* Why a pay detail may not go into a new agency pay bill. */
package kd.swc.hsas.common.enums;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant pairs fallback Chinese text with its resource key in swc-hsas-common. Both are
 * resolved only when a message is built.
 */
public enum PaydetailCreateErrorEnum {
    ABANDON("发放明细已废弃，无法生成代发单。", "PaydetailCreateErrorEnum_0"),
    STOPPAY("发放明细为停缓发或终止发放状态，无法生成代发单。", "PaydetailCreateErrorEnum_1"),
    NOT_UNPAY("发放明细的发放状态、代发状态或银行报盘状态不符合要求，无法生成代发单。", "PaydetailCreateErrorEnum_2"),
    NO_CASHINTERGRATION("发放明细的货币兑付为空，无法生成代发单。", "PaydetailCreateErrorEnum_3"),
    NO_BANKCARD("发放明细的银行卡与是否必须有银行卡的要求不符，无法生成代发单。", "PaydetailCreateErrorEnum_4"),
    ACCT_MODIFY("发放明细存在未生效的账号变更单，无法生成代发单。", "PaydetailCreateErrorEnum_5");

    private final String desc;
    private final String resKey;

    PaydetailCreateErrorEnum(String desc, String resKey) {
        this.desc = desc;
        this.resKey = resKey;
    }

    /**
     * Returns a localized prefix with the file number in %s, followed by the constant's localized
     * reason. For example, ABANDON with F01 gives the prefix for F01 and then the abandoned text.
     * Locale.ROOT keeps the formatting independent of the default locale.
     */
    public String getDescString(String fileNumber) {
        return String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：", "PaydetailCreateErrorEnum_6", "swc-hsas-common"),
                fileNumber) + ResManager.loadKDString(desc, resKey, "swc-hsas-common");
    }
}
