/*
 * Marks business data records as abandoned inside the operation transaction.
 * beginOperationTransaction first saves one modification record per entity describing the audit
 * status change. It then sets the entities whose ids are in the page cache's abandon list to
 * status "F" and applies the same status to the linked non-recurring rows through a direct SQL
 * update. Entities with data source "3" are also sent to the hpdi updateBizData service.
 * endOperationTransaction then passes the entities to BizDataModifyRecHelper.bizDataRecordAbandon.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据作废
 */

public class BizDataRecordAbandonOp extends SWCDataBaseOp {

    private static final Log log = LogFactory.getLog(BizDataRecordAbandonOp.class);

    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // The keys listed here cover every entity field that the later steps read or set;
        // salaryfile.id and bizdataaccesstpl.id feed the modification records.
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");

        event.getFieldKeys().add("salaryfile.id");

        event.getFieldKeys().add("bizdataaccesstpl.id");

        event.getFieldKeys().add("bsed");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataRecordValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // 保存修改记录
        saveBizDataModifyRecord(e.getDataEntities());
        // Runs after the modification records are built, so their beforeUpdate still holds the
        // audit status as it was before this step sets it to "F" in memory.
        doBizDataAbandon(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Receives the same entity array that beginOperationTransaction worked on, including any
        // status, reason, modifier and time values it set.
        BizDataModifyRecHelper.bizDataRecordAbandon(dataEntities);
    }

    // 保存作废操作的变动信息
    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // A single space is the default when no opreason variable is given; the same text becomes
        // the description of every record.
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        // A record is built for every entity in the operation, whether or not its id is in the
        // cached abandon list and whatever the operation key is.
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemGroupId(data.getLong("bizdataaccesstpl.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.AUDITSTATUS.getCode());
            dataModifyRec
                .setBeforeUpdate(BizDataRecordAuditStateEnum.getDesc(data.getString("auditstatus")));
            dataModifyRec.setAfterUpdate(BizDataRecordAuditStateEnum.OBSOLETE.getDesc());
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("2");
            dataModifyRecs.add(dataModifyRec);
        }
        // All records are saved in one call after the loop.
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    private void doBizDataAbandon(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        String opReason = getOption().getVariableValue("opreason");

        // 从缓存中获取要作废的id
        String pageId = getOption().getVariableValue("pageId");
        // The ids to abandon come from the page cache of the view named by the pageId variable,
        // not from the entities; the session is switched with setRequestThread(true) before that
        // view is looked up.
        SessionManager sm = SessionManager.getCurrent();
        sm.setRequestThread(true);
        IFormView view = sm.getView(pageId);

        SWCPageCache cache = new SWCPageCache(view);
        List<Long> abandonIdList = cache.get("abandonIdList", List.class);
        // With no cached list, or an empty one, no entity is changed, although the modification
        // records were already saved.
        if (abandonIdList == null || abandonIdList.size() == 0) {
            return;
        }

        // Copied into a set so that each entity's membership check is a hash lookup.
        Set<Long> abandonIdSet = new HashSet<>(abandonIdList);
        // One user id and one timestamp are shared by all changed entities and by the SQL update
        // on the non-recurring rows.
        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        // Only the donothing_abandon operation key changes data; any other key leaves the entities
        // as loaded.
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            List<Map<String, Object>> abandonBizDataList = new ArrayList<>(dataEntities.length);
            List<Long> needAbandonIdList = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                long bizDataId = data.getLong("id");
                if (abandonIdSet.contains(bizDataId)) {
                    // Entities are changed in memory only; they reach hsas_bizdatarecord through
                    // the update call after the loop.
                    data.set("auditstatus", "F");
                    data.set("opreason", opReason);
                    data.set("modifier", userId);
                    data.set("modifytime", currentDate);
                    needAbandonIdList.add(bizDataId);

                    String dataSources = data.getString("datasources");

                    // Only data source "3" entities are also sent to the hpdi service, each as a
                    // map with code, salary file, model type, operate code, disabled status,
                    // reason and modifier.
                    if (SWCStringUtils.equals(dataSources, "3")) {
                        Map<String, Object> abandonBizDataMap = new HashMap<>(16);
                        abandonBizDataMap.put("bizdatacode",
                            data.getString("identifynumber"));
                        abandonBizDataMap.put("salaryfile", data.getLong("salaryfile.id"));
                        abandonBizDataMap.put("modeltype", "2");
                        abandonBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
                        abandonBizDataMap.put("status", BizDataStatusEnum.HSAS_DISABLED.getCode());
                        abandonBizDataMap.put("description", opReason);
                        abandonBizDataMap.put("modifier", userId);
                        abandonBizDataList.add(abandonBizDataMap);
                    }
                }
            }

            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            // The whole entity array is passed, including entities outside the abandon set, which
            // keep their loaded values.
            bizDataHelper.update(dataEntities);

            // 作废对应的非周期业务数据
            if (needAbandonIdList != null && needAbandonIdList.size() > 0) {
                // One statement covers all abandoned ids. For example, abandoning ids 11 and 12
                // updates the non-recurring rows of both records at once.
                abandonNonRecurStatusByKSql(needAbandonIdList, opReason, userId, currentDate);
            }

            // 将信息同步到标准的业务数据表中
            if (abandonBizDataList.size() > 0) {
                // The service result is only written to the log and is not inspected.
                Map<String, Object> result = SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService",
                    "updateBizData", new Object[] {abandonBizDataList});
                log.info("BizDataRecordAbandonOp result is:{}", result);
            }
        }
    }

    private void abandonNonRecurStatusByKSql(List<Long> bizDataRecordIdList, String opReason, long userId,
        Date currentDate) {
        StringBuilder updateSqlSb = new StringBuilder();
        // Reason, modifier, time and status are bound parameters; the record ids are written
        // straight into the IN list.
        String updateSql =
            "update t_hsas_nonrecurbizdata set fopreason = ?, fmodifierid = ?, fmodifytime = ?, fauditstatus = ? where fbizdatarecordid in (";
        updateSqlSb.append(updateSql);
        int size = bizDataRecordIdList.size();
        // Builds the IN list, so ids [5, 7] end the statement with "in (5,7)". The list must be
        // non-empty, because the closing parenthesis is appended only after the last id; the
        // caller checks this.
        for (int index = 0; index < size; index++) {
            updateSqlSb.append(bizDataRecordIdList.get(index));
            if (index != size - 1) {
                updateSqlSb.append(',');
            } else {
                updateSqlSb.append(')');
            }
        }
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateSqlSb.toString(),
            new Object[] {opReason, userId, currentDate, "F"});
    }

}
