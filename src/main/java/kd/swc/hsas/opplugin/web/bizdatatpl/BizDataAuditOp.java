/*
 * Hooks the business-data audit operation. onPreparePropertys loads the date, status, salary-file
 * and item fields. beginOperationTransaction does no work. endOperationTransaction passes the
 * audited rows to BizDataServiceHelper, which checks for and creates retro events once the
 * transaction ends.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.service.BizDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据审核处理
 *
 */
public class BizDataAuditOp extends SWCDataBaseOp{
    private static final Log logger = LogFactory.getLog(BizDataAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("bsed");
        e.getFieldKeys().add("bsled");
		e.getFieldKeys().add("auditstatus");
		e.getFieldKeys().add("datasources");
		e.getFieldKeys().add("usagecount");
		e.getFieldKeys().add("identifynumber");
		e.getFieldKeys().add("opreason");
		e.getFieldKeys().add("modifier");
		e.getFieldKeys().add("modifytime");
		e.getFieldKeys().add("salaryfile.id");
		e.getFieldKeys().add("salaryfile.payrollgroup");
		e.getFieldKeys().add("bizitem");
		e.getFieldKeys().add("bizitem.id");
		e.getFieldKeys().add("bizitem.ischangelisten");
		e.getFieldKeys().add("bizitem.listenoptype");
		e.getFieldKeys().add("bizitem.retroreason");
        e.getFieldKeys().add("datasources");
	}

	/**
	 * Nothing happens at transaction start; all audit follow-up is done in
	 * endOperationTransaction.
	 */
	public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
	}

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dynamicObjects = args.getDataEntities();
        // A null or empty batch returns without calling the helper.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        BizDataServiceHelper.checkAndCreateRetroEventForAuditBizData(dynamicObjects);
    }

	/**
	 * Builds one modification record per row for the BSLED field and saves them in one call. The
	 * before value is blank, and the after value is the row's bsled formatted as yyyy-MM-dd, or a
	 * single space when bsled is null.
	 */
	private void saveBizDataModifyRecord(DynamicObject[] dynamicObjects){
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec;
        for (DynamicObject data : dynamicObjects) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
            dataModifyRec.setBeforeUpdate(" ");
            Date bsled = data.getDate("bsled");
            String afterUpdateBsled = bsled != null ? SWCDateTimeUtils.format(bsled, "yyyy-MM-dd") : " ";
            dataModifyRec.setAfterUpdate(afterUpdateBsled);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

}
