/*
 * Checks pay details before an agency pay bill is generated from them. First, all selected detail
 * ids are cached against the operation key and locked as one batch. Details whose lock fails are
 * reported with the lock message. The rest are checked in a fixed order: abandoned, stopped or on
 * hold, pay state, currency exchange, bank card, then account change bill. Only the first failing
 * rule is reported for each detail.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发放明细生成代发单校验
 */
public class PaydetailCreateBillValitor extends AbstractValidator {

    /**
     * 初始化配置
     */
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Messages get no bill number prefix; each one instead carries the salary file number
        // passed to getDescString.
        this.setAddBillNoForContent(false);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // 批量锁定
        List<Long> detailIds = Arrays.stream(extendedDataEntities)
                .map(obj -> obj.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // The operation key serves as the lock batch id, so the cache call and the lock call below
        // share one key.
        String batchId = getOperateKey();

        // The id set is cached with the option before lockData runs; both calls take the same
        // batch id and the same ids.
        PayDetailLockHelper.cacheOperateAndBatchId(getOption(), batchId, Sets.newHashSet(detailIds));
        // The returned map holds the details that failed to lock, keyed by detail id, each with
        // its message.
        Map<Long, String> lockFailIdAndMsgmap = PayDetailLockHelper.lockData(batchId, detailIds);
        doValidate(lockFailIdAndMsgmap);
    }


    /**
     * 逐条校验数据 并拼接对应的错误提示信息
     *
     * @param lockFailIdAndMsgmap 加锁失败的明细id与提示信息
     */
    private void doValidate(Map<Long, String> lockFailIdAndMsgmap) {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String salaryFileNumber = dataEntity.getString("salaryfilehis.number");
            long detailId = dataEntity.getLong("id");
            String lockMsg = lockFailIdAndMsgmap.get(detailId);
            // A lock failure ends the checks for this detail, so none of the business rules below
            // are evaluated for it.
            if (!StringUtils.isEmpty(lockMsg)) {
                this.addFatalErrorMessage(extendedDataEntity, PayDetailLockHelper.getFileNumberMsg(salaryFileNumber, lockMsg));
                continue;
            }
            String paystate = dataEntity.getString("paystate");// 发放状态
            String agencypaystate = dataEntity.getString("agencypaystate");// 代发发放状态
            String bankOfferStatus = dataEntity.getString("bankofferstatus"); // 银行发放状态
            String cashintergration = dataEntity.getString("paysubjecthis.cashintergration"); // 货币兑付
            String onHoldStatus = dataEntity.getString("onholdstatus");// 挂起状态
            // Precedence makes this boolean XOR boolean, so it is true when requirement and card
            // disagree. For example, ismustbankcard true with perbankcard.id 0 gives true ^ false
            // = true, an error. Not required with a card id of 5 gives false ^ true = true, also
            // an error.
            boolean isBankCardMismatch = dataEntity.getBoolean("ismustbankcard") ^ dataEntity.getLong("perbankcard.id") != 0;
            boolean detailAbandonStatus = dataEntity.getBoolean("abandonedstatus");// 分录废弃状态

            String modifyBillStatus = dataEntity.getString("acctmodifybill.billstatus");// 账号变更单状态

            // 废弃数据，不允许
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))
                    || detailAbandonStatus) {
                this.addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.ABANDON.getDescString(salaryFileNumber));
                continue;
            }

            // 止付、挂起状态，不允许
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                    || SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
                this.addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.STOPPAY.getDescString(salaryFileNumber));
                continue;
            }

            // 发放状态为未发放、代发发放状态为未生成且银行发放状态符合要求，或发放状态为发放失败，才继续校验
            if (!(SWCStringUtils.equals(paystate, PayStateEnum.UNPAY.getCode()) && SWCStringUtils.equals(agencypaystate, AgencyPayStateEnum.NOT_GENERATE.getCode())
                    && BankOfferEnum.getBankOfferArray().contains(bankOfferStatus)) && !SWCStringUtils.equals(paystate, PayStateEnum.PAYFAIL.getCode())) {
                this.addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.NOT_UNPAY.getDescString(salaryFileNumber));
                continue;
            }
            // 货币兑付为空，不允许
            if (SWCStringUtils.isEmpty(cashintergration)) {
                this.addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.NO_CASHINTERGRATION.getDescString(salaryFileNumber));
                continue;
            }
            // 银行卡要求与实际不符，不允许
            if (isBankCardMismatch) {
                this.addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.NO_BANKCARD.getDescString(salaryFileNumber));
                continue;
            }

            // 存在状态不为E的账号变更单，不允许
            if (SWCStringUtils.isNotEmpty(modifyBillStatus) && !"E".equals(modifyBillStatus)) {
                this.addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.ACCT_MODIFY.getDescString(salaryFileNumber));
            }
        }
    }
}
