/*
 * Checks whether each selected calculation record may be un-approved, and adds one error message
 * per record that may not. It first collects every record id, registers that id set with the
 * operation option and asks PayDetailLockHelper to lock the records, then looks up which ids
 * already have an exported bank offer. Each record is then checked in a fixed order: lock failure,
 * stop-pay status, calculation state, payslip release state, and finally payment state. Each
 * failed check ends the checks for that record, so a record gets at most one message.
 */
package kd.swc.hsas.opplugin.validator.cal;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算结果-核算记录表-反审批操作校验器
 *
 */
public class CalTableDisApproveValidator extends AbstractValidator {
    private final static Log log = LogFactory.getLog(CalTableDisApproveValidator.class);
    /**
     * Property path of the salary file number, used to name the record in every error message.
     */
    private final static String FILEVNUMBER = "salaryfilev.number";

    @Override
    public void validate() {
        // One start time covers both log lines, so the second line reports the total time of the
        // validator, not just the loop.
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] entities = this.getDataEntities();
        // The ids come from the same entities the loop walks, so the lock map and the bank-offer
        // set can be looked up by each entity's id.
        List<Long> calPersonIds = Arrays.stream(entities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toList());

        // The id set is cached and the lock is requested for every record before any state check
        // runs, so a record that later fails a state check has still been included in the lock
        // request.
        String operateKey = getOperateKey();
        // 缓存本次操作包含的核算记录
        PayDetailLockHelper.cacheOperateAndBatchId(getOption(), operateKey, Sets.newHashSet(calPersonIds));

        // 锁明细数据
        Map<Long, String> lockFailMap = PayDetailLockHelper.lockDataByPerson(operateKey, calPersonIds);
        HSASCalListService calService = new HSASCalListService();
        // A single batched lookup for all ids; it is used only in the PREPAREPAY branch below.
        Set<Long> bankOfferExportedIds = calService.getBankOfferExportedIds(calPersonIds);
        log.info("{}反审批时校验器查询银行报盘耗时：{}", RequestContext.get().getTraceId(), System.currentTimeMillis() - startTime);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            long calPersonId = dynamicObject.getLong("id");
            // An id with no entry, or with an empty message, counts as locked successfully; any
            // non-empty message is wrapped with the file number and rejects the record.
            String lockMsg = lockFailMap.get(calPersonId);
            if (!StringUtils.isEmpty(lockMsg)) {
                addErrorMessage(entity, PayDetailLockHelper.getFileNumberMsg(dynamicObject.getString(FILEVNUMBER), lockMsg));
                continue;
            }
            if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(dynamicObject.getString("onholdstatus"))) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录为终止发放状态，无法直接反审批。",
                        "CalTableDisApproveValidator_7", "swc-hsas-opplugin"), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
                continue;
            }
            // Any calculation state other than APPROVAL is rejected, so only directly approved
            // records go on to the release and payment checks.
            if (!SWCStringUtils.equals(dynamicObject.getString("calstatus"), String.valueOf(CalStateEnum.APPROVAL.getCode()))) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录的“核算状态”不为直接审批，无法直接反审批。",
                        "CalTableDisApproveValidator_4", "swc-hsas-opplugin"), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
                continue;
            }
            // Releasing and released payslips are checked separately so that each case gets its
            // own message.
            if (SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(), dynamicObject.getString("salarystatus"))) {

                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录正在进行工资条发布，无法直接反审批。",
                        "CalTableDisApproveValidator_8", "swc-hsas-opplugin"), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
                continue;

            }
            if (SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(), dynamicObject.getString("salarystatus"))) {

                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录已发布工资条，无法直接反审批。",
                        "CalTableDisApproveValidator_9", "swc-hsas-opplugin"), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
                continue;

            }
            // A failed payment ends the checks with no error, so such a record may be un-approved;
            // any payment state not named in these branches also passes.
            if (SWCStringUtils.equals(dynamicObject.getString("paystatus"), PayStateEnum.PAYFAIL.getCode())) {
                continue;
            }
            if (SWCStringUtils.equals(dynamicObject.getString("paystatus"), PayStateEnum.PAYING.getCode())) {

                // 核算记录生成的对应明细为付款中，无法直接反审批。
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录生成的对应明细已在付款中，无法直接反审批。",
                        "CalTableDisApproveValidator_0", "swc-hsas-opplugin"), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
                continue;

            } else if (SWCStringUtils.equals(dynamicObject.getString("paystatus"), PayStateEnum.PAID.getCode())) {
                // 核算记录生成的对应明细已付款，无法直接反审批。
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录生成的对应明细已付款，无法直接反审批。",
                        "CalTableDisApproveValidator_1", "swc-hsas-opplugin"), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
                continue;

            } else if (SWCStringUtils.equals(dynamicObject.getString("paystatus"), PayStateEnum.PREPAREPAY.getCode())) {
                // 非正常发放状态或已导出银行报盘时不允许反审批
                boolean isBankOfferExported = bankOfferExportedIds.contains(dynamicObject.getLong("id"));
                if (!String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(dynamicObject.getString("onholdstatus")) || isBankOfferExported) {
                    // 核算记录生成的对应明细已进入付款准备，无法直接反审批。
                    String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录生成的对应明细已进入付款准备，无法直接反审批。", "CalTableDisApproveValidator_5", "swc-hsas-opplugin"), dynamicObject.getString(FILEVNUMBER));
                    addErrorMessage(entity, errorMsg);
                }
            }
        }
        // The trace id lets this total time be matched with the earlier bank-offer timing line
        // from the same request.
        log.info("{}反审批时校验器耗时：{}", RequestContext.get().getTraceId(), System.currentTimeMillis() - startTime);
    }
}
