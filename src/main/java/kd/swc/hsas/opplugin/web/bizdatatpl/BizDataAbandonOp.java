/*
 * Abandons business-data rows chosen on a page. beginOperationTransaction first saves one
 * modification record per row, describing the audit status change to the obsolete state. Then
 * doBizDataAbandon reads the chosen ids from the page cache and, for the donothing_abandon
 * operation, abandons the linked salary-file changes of recurring rows. It also sets the chosen
 * rows to status "F", updates them in the recurring or non-recurring entity, and pushes rows with
 * datasources "3" to the hpdi service. Afterwards endOperationTransaction asks
 * BizDataServiceHelper to check for and create retro events for the rows now abandoned. The
 * isRecur, opreason and pageId option variables steer these steps.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.service.BizDataServiceHelper;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据废弃处理
 *
 */
public class BizDataAbandonOp extends SWCDataBaseOp{
    private static final Log log = LogFactory.getLog(BizDataAbandonOp.class);
    /**
     * 操作缓存key
     */
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("datasources");
		e.getFieldKeys().add("usagecount");
		e.getFieldKeys().add("identifynumber");
		e.getFieldKeys().add("opreason");
		e.getFieldKeys().add("modifier");
		e.getFieldKeys().add("modifytime");
		e.getFieldKeys().add("salaryfile.id");
		e.getFieldKeys().add("bizitem");
		e.getFieldKeys().add("bizitem.id");
		e.getFieldKeys().add("bizitem.ischangelisten");
		e.getFieldKeys().add("bizitem.listenoptype");
		e.getFieldKeys().add("bizitem.retroreason");
		e.getFieldKeys().add("bsed");
        // salaryadjustrsn and action are loaded only for recurring data (isRecur "Y"), which
        // matches the only branch of doBizDataAbandon that reads them.
        String isRecur = getOption().getVariableValue("isRecur");
        if (SWCStringUtils.equals(isRecur, "Y")) {
            e.getFieldKeys().add("salaryadjustrsn");
            e.getFieldKeys().add("action");
        }
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizDataValidator());
	}

	public void beginOperationTransaction(final BeginOperationTransactionArgs args) {

        // Modification records are saved for every row in the batch before the cached id list is
        // read. They are therefore written even when doBizDataAbandon returns early on an empty
        // list.
        saveBizDataModifyRecord(args.getDataEntities());
        doBizDataAbandon(args);
	}

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dynamicObjects = args.getDataEntities();
        // A null or empty batch returns without calling the helper.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // 仅废弃的业务数据
        dynamicObjects = Arrays.stream(dynamicObjects).filter(data -> SWCStringUtils.equals(data.getString("auditstatus"), "F"))
                .toArray(DynamicObject[]::new);

        BizDataServiceHelper.checkAndCreateRetroEventForAbandon(dynamicObjects);
    }

	private void saveBizDataModifyRecord(DynamicObject[] dynamicObjects){
        // A missing opreason variable becomes a single space, which is stored as the record
        // description.
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec;
        for (DynamicObject data : dynamicObjects) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.AUDITSTATUS.getCode());
            // The before value is the description of the row's current auditstatus, and the after
            // value is the description of OBSOLETE.
            dataModifyRec.setBeforeUpdate(BizDataRecordAuditStateEnum.getDesc(data.getString("auditstatus")));
            dataModifyRec.setAfterUpdate(BizDataRecordAuditStateEnum.OBSOLETE.getDesc());
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    @SuppressWarnings("unchecked")
    private void doBizDataAbandon(BeginOperationTransactionArgs args){
        String operationKey = args.getOperationKey();
        DynamicObject[] dynamicObjects = args.getDataEntities();
        String opReason = getOption().getVariableValue("opreason");
        String isRecur = getOption().getVariableValue("isRecur");
        // pageId finds the form view that started the operation, so its page cache can be read.
        // The request-thread flag is set before the view lookup.
        String pageId = getOption().getVariableValue("pageId");
        //获取操作的记录id
        SessionManager sm = SessionManager.getCurrent();
        sm.setRequestThread(true);
        IFormView view = sm.getView(pageId);
        SWCPageCache cache = new SWCPageCache(view);
        List<Long> abandonIdList = cache.get("abandonIdList", List.class);
        // With no cached ids, the method returns without changing rows or calling any service.
        if (abandonIdList == null || abandonIdList.size() == 0) {
            return;
        }
        // 获取当前用户ID
        long userId = RequestContext.get().getCurrUserId();
        // Only the donothing_abandon operation key does anything past this point.
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            // 周期性业务数据，废弃，同时废弃关联薪酬档案变动
            if (SWCStringUtils.equals(isRecur, "Y")) {
                // 先找出废弃的业务数据id
                List<Map<String, Object>> personChangeList = new ArrayList<>(10);
                // Person changes are gathered only from rows among the cached ids. Rows whose
                // salaryadjustrsn and action ids are both 0 have no linked change and are skipped.
                for (DynamicObject data : dynamicObjects) {
                    // 业务数据关联薪酬档案变动，生成字段：
                    // 薪酬调整原因（salaryadjustrsn），变动动作（action）
                    long salaryadjustrsn = data.getLong("salaryadjustrsn.id");
                    long action = data.getLong("action.id");
                    if ((salaryadjustrsn == 0 && action == 0) || !abandonIdList.contains(data.getLong("id"))) {
                        continue;
                    }
                    Map<String, Object> personChangeMap = new HashMap<>(3);
                    personChangeMap.put("bizDataId", data.getLong("id"));
                    // 转出废弃的业务数据关联的变动记录废弃
                    personChangeMap.put("cycle", 1);
                    personChangeList.add(personChangeMap);
                }
                // abandonPersonChange is called only when at least one row is linked, with "2" and
                // cycle 1 passed as given.
                if (personChangeList.size() > 0) {
                    PersonChangeService personChangeService = new PersonChangeService();
                    personChangeService.abandonPersonChange("2", personChangeList);
                }
            }
            List<Map<String, Object>> abandonBizDataList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject data : dynamicObjects) {
                // 废弃的业务数据id
                if (abandonIdList.contains(data.getLong("id"))) {
                    data.set("auditstatus", "F");
                    data.set("opreason", opReason);
                    data.set("modifier", userId);
                    data.set("modifytime", new Date());
                    // 废弃薪酬云的hsas业务数据后，推送到hpdi层
                    String dataSources = data.getString("datasources");
                    // Only rows whose datasources is "3" are forwarded to hpdi, as maps with the
                    // number, item, salary file, operate code, disabled status, reason and
                    // modifier.
                    if (SWCStringUtils.equals(dataSources, "3")) {
                        Map<String, Object> abandonBizDataMap = new HashMap<>(16);
                        abandonBizDataMap.put("bizdatacode", data.getString("identifynumber"));
                        abandonBizDataMap.put("bizitem", data.getLong("bizitem.id"));
                        abandonBizDataMap.put("salaryfile", data.getLong("salaryfile.id"));
                        abandonBizDataMap.put("modeltype", "1");
                        abandonBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
                        abandonBizDataMap.put("status", BizDataStatusEnum.HSAS_DISABLED.getCode());
                        abandonBizDataMap.put("description", opReason);
                        abandonBizDataMap.put("modifier", userId);
                        abandonBizDataList.add(abandonBizDataMap);
                    }
                }
            }
            // The whole batch is written back, including rows not in the cached list, whose fields
            // were left alone. The entity is hsas_recurbizdata when isRecur is "Y", otherwise
            // hsas_nonrecurbizdata.
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            if (SWCStringUtils.equals(isRecur, "Y")) {
                bizDataHelper.setEntityName("hsas_recurbizdata");
            }
            bizDataHelper.update(dynamicObjects);
            // The hpdi call comes after the local update, and its result map is only logged.
            if (abandonBizDataList.size() > 0) {
                Map<String, Object> result = SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService",
                        "updateBizData", new Object[] {abandonBizDataList});
                log.info("BizDataAbandonOp result is:{}", result);
            }
        }
    }

}
