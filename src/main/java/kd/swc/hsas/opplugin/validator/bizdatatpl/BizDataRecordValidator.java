/*
 * Checks business data records before a reject, effective-date update or abandon operation,
 * choosing the check from the operation key. Each check walks the selected entities and attaches
 * messages to the entity that fails. Messages are built with MessageFormat, whose {0} is filled
 * with the record's identify number where one is used. The reject check reads the opreason
 * operation variable and the date check reads updatebsed.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/*
 * 业务数据记录的操作校验类
 *  校验驳回、更新生效日期、废弃操作
 *
 */
public class BizDataRecordValidator extends SWCDataBaseValidator{

    // 业务数据缓存key
    private static final String HSAS_BIZDATARECORD_CACHE_KEY="hsas_bizdatarecord_cache_key";

    public final static Log log = LogFactory.getLog(BizDataRecordValidator.class);

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity []dataEntities = this.getDataEntities();
        // There is no default branch, so any other operation key passes with no messages.
        switch (operateKey){
            case "donothing_reject":
                checkRejectData(dataEntities);
                break;
            case "donothing_updatebsed":
                updateBsedValidator(dataEntities);
                break;
            case "donothing_abandon":
                checkAbandonData(dataEntities);
                break;
        }
    }

    // 废弃操作：仅支持数据状态为“已审核”的数据
    private void checkAbandonData(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bizDataObj = extendedDataEntity.getDataEntity();
            String auditStatus=bizDataObj.getString("auditstatus");
            // Abandon is allowed only when auditstatus is "C"; every other status adds a fatal
            // error.
            if (!SWCStringUtils.equals(auditStatus, "C"))
            {
                String bizDataCode=bizDataObj.getString("identifynumber");//辨识号
                String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}：请选择数据状态为“已审核”的数据。", "BizDataRecordValidator_0", "swc-hsas-opplugin"), bizDataCode);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    // 添加对生效日期更新逻辑的判断
    private void updateBsedValidator(ExtendedDataEntity[] dataEntities) {
        String updateBsed = getOption().getVariableValue("updatebsed");
        String errorMsg=null;
        Date formatDate = null;
        try {
            // If parsing throws, the exception is only logged and formatDate stays null. The
            // unchanged-date check is then skipped for every record, but the status and usage
            // check still runs.
            formatDate = SWCDateTimeUtils.parseDate(updateBsed);
        } catch (ParseException e) {
            log.info(e.toString());
        }

        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String identifyNumber=dynamicObject.getString("identifynumber");//辨识号
            Date bsed = dynamicObject.getDate("bsed");
//            对比生效日期是否相等
            if (!SWCObjectUtils.isEmpty(formatDate) && !SWCObjectUtils.isEmpty(bsed) && formatDate.compareTo(bsed) == 0)
            {
                // compareTo returning 0 means the same instant down to the millisecond, so two
                // dates on the same day but with different times do not count as unchanged.
                errorMsg=ResManager.loadKDString("{0}：生效日期无变化。", "NonRecurBizDataValidator_20", "swc-hsas-opplugin");
                addMessage(dataEntity,MessageFormat.format(errorMsg,identifyNumber),ErrorLevel.FatalError);
            }

            // 数据只能是已审核且使用次数为0
            String auditStatus=dynamicObject.getString("auditstatus");
            int usageCount = dynamicObject.getInt("usagecount");
            // A record passes only with status "C" and usagecount of 0 or less. For example,
            // status "C" with usagecount 2 fails. Both checks run independently, so one record can
            // get two fatal errors.
            if(!(SWCStringUtils.equals("C",auditStatus)
                    && (usageCount<=0)))
            {
                errorMsg=ResManager.loadKDString("{0}：仅支持状态为“已审核”且使用次数=0的数据更新生效日期。", "NonRecurBizDataValidator_22", "swc-hsas-opplugin");
                addMessage(dataEntity,MessageFormat.format(errorMsg,identifyNumber), ErrorLevel.FatalError);
            }
        }

    }

    // 批量操作： 参数 （异常说明）
    // 业务校验：校验逻辑：根据已选中数据逐条校验，仅支持数据状态为已审核，且使用次数为0的数据“驳回”；
    private void checkRejectData(ExtendedDataEntity[] dataEntities) {
        // 异常说明
        String opreason = getOption().getVariableValue("opreason");
        // The opreason checks depend only on the option, not the record. When opreason is empty or
        // too long, only the first entity gets the message, and the return ends the loop for the
        // rest.
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            // opreason非空
            if (SWCStringUtils.isEmpty(opreason))
            {
                this.addMessage(dataEntity,ResManager.loadKDString("请填写异常说明。", "BizDataValidator_35", "swc-hsas-opplugin"));
                return;
            }
            // opreason 不能超过800字符
            else if (opreason.length() > 800)
            {
                // Length counts UTF-16 chars: 800 passes and 801 fails.
                this.addMessage(dataEntity, ResManager.loadKDString("异常说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin"));
                return;
            }
            else
            {
//              1.检查使用次数 2.判断状态
            DynamicObject bizData = dataEntity.getDataEntity();
            int usagecount=bizData.getInt("usagecount");
            // Usage is checked before status, so a used record gets only the usage message even
            // when its status is not "C".
            if(usagecount!=0)
            {
                this.addMessage(dataEntity,ResManager.loadKDString("业务数据已被使用，驳回失败。", "BizDataValidator_41", "swc-hsas-opplugin"));
            }
            else
            {
                //状态
                String auditStatus=bizData.getString("auditstatus");
                if(!SWCStringUtils.equals(auditStatus,"C"))
                {
                    this.addMessage(dataEntity,ResManager.loadKDString("业务数据状态不为已审核，驳回失败。", "BizDataValidator_44", "swc-hsas-opplugin"));
                }
            }
            }
        }
    }
}
