/*
 * Changes the bsled date of business data records inside the operation transaction.
 * beginOperationTransaction runs three steps in order: save modification records holding the old
 * and new bsled, have BizDataModifyRecHelper check for and create retro events, then apply the new
 * date. The new date arrives twice: as the string option updatebsledStr for the records and the
 * retro check, and as a Date in an application cache that the update uses. Changed records with
 * data source "3" are also sent to the hpdi updateBizData service.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据修改生效日
 */

public class BizDataUpdateBsledOp extends SWCDataBaseOp {

    private static final Log log = LogFactory.getLog(BizDataUpdateBsledOp.class);

    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {

        event.getFieldKeys().add("bsed");

        event.getFieldKeys().add("bsled");

        event.getFieldKeys().add("identifynumber");

        event.getFieldKeys().add("modifier");

        event.getFieldKeys().add("modifytime");

        event.getFieldKeys().add("salaryfile.id");

        event.getFieldKeys().add("bizitem.id");

        event.getFieldKeys().add("datasources");

        event.getFieldKeys().add("bizitem");

        event.getFieldKeys().add("bizitem.ischangelisten");

        event.getFieldKeys().add("bizitem.listenoptype");

        event.getFieldKeys().add("bizitem.retroreason");

        event.getFieldKeys().add("usagecount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        // Runs before saveBizDataBsledRecord overwrites bsled, so the modification records and the
        // retro check still see each entity's old date.
        saveBizDataModifyRecord(event.getDataEntities());

        // When this is null, the modification record step writes nothing, but the retro check and
        // the date update still run.
        String updatebsledStr = getOption().getVariableValue("updatebsledStr", null);
        BizDataModifyRecHelper.checkAndCreateRetroEventByUpdateBsled(event.getDataEntities(), updatebsledStr);

        saveBizDataBsledRecord(event.getDataEntities());
    }

    // 保存修改生效日操作的修改记录
    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        String descriptionbsled = getOption().getVariableValue("descriptionbsled", null);
        String updatebsledStr = getOption().getVariableValue("updatebsledStr", null);
        // Without a new date string no modification records are saved at all.
        if (updatebsledStr == null) {
            return;
        }
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        // Unlike saveBizDataBsledRecord, this builds a record for every entity, not only for those
        // in the cached id list.
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
            Date bsled = data.getDate("bsled");
            // A missing bsled is recorded as a single space; otherwise it is formatted as
            // yyyy-MM-dd to match the string form of the new date.
            String beforeUpdateBsled = bsled != null ? SWCDateTimeUtils.format(bsled, "yyyy-MM-dd") : " ";
            dataModifyRec.setBeforeUpdate(beforeUpdateBsled);
            dataModifyRec.setAfterUpdate(updatebsledStr);
            dataModifyRec.setDescription(descriptionbsled);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    private void saveBizDataBsledRecord(DynamicObject[] dataEntities) {
        String descriptionbsled = getOption().getVariableValue("descriptionbsled", null);
        String isRecur = getOption().getVariableValue("isRecur");

        // 从缓存中获取要修改生效日的id
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        List<Long> updateIdList = appCache.get("updateBsledIdList", List.class);

        Date updateBsled = appCache.get("updatebsled", Date.class);
        appCache.remove("updateBsledIdList");
        appCache.remove("updatebsled");

        long userId = RequestContext.get().getCurrUserId();

        List<DynamicObject> bizDataBsledRecordList = new ArrayList<>(10);
        List<Map<String, Object>> updateBizDataList = new ArrayList<>(10);

        SWCDataServiceHelper bsledRecordHelper =
            new SWCDataServiceHelper("hsas_bizdatabsledrecord");

        for (DynamicObject data : dataEntities) {
            // Only entities whose id is in the cached list are changed; the others pass unchanged
            // into the update below.
            if (updateIdList.contains(data.getLong("id"))) {
                DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();

                Long updateSalaryFileId = data.getLong("salaryfile.id");
                bsledRecordObj.set("salaryfile", updateSalaryFileId);

                Long oldBizItemId = data.getLong("bizitem.id");
                bsledRecordObj.set("bizitem", oldBizItemId);
                String bizDataCode = data.getString("identifynumber");
                bsledRecordObj.set("bizdatacode", bizDataCode);
                bsledRecordObj.set("opbizdatacode", bizDataCode);
                // beforebsled is read here, before the entity's own bsled is overwritten later in
                // the same iteration.
                bsledRecordObj.set("beforebsled", data.getDate("bsled"));
                bsledRecordObj.set("afterbsled", updateBsled);
                bsledRecordObj.set("optype",
                    BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
                bsledRecordObj.set("modifier", userId);
                // A new timestamp is taken per entity and shared by its history row and the entity
                // itself.
                Date modifytime = new Date();
                bsledRecordObj.set("modifytime", modifytime);

                bizDataBsledRecordList.add(bsledRecordObj);

                data.set("bsled", updateBsled);
                data.set("modifier", userId);
                data.set("modifytime", modifytime);

                String dataSources = data.getString("datasources");

                // Only data source "3" records are sent to the hpdi service, each as a map with
                // code, business item, salary file, model type, operate code, new bsled, modifier
                // and description.
                if (SWCStringUtils.equals(dataSources, "3")) {
                    Map<String, Object> updateBizDataMap = new HashMap<>(16);
                    updateBizDataMap.put("bizdatacode", bizDataCode);
                    updateBizDataMap.put("bizitem", oldBizItemId);
                    updateBizDataMap.put("salaryfile", updateSalaryFileId);
                    updateBizDataMap.put("modeltype", "1");
                    updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
                    updateBizDataMap.put("bsled", updateBsled);
                    updateBizDataMap.put("modifier", userId);
                    updateBizDataMap.put("description", descriptionbsled);
                    updateBizDataList.add(updateBizDataMap);
                }
            }
        }

        // Updates go to hsas_nonrecurbizdata unless the isRecur variable is "Y", in which case the
        // entity name is switched to hsas_recurbizdata.
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

        // 周期性业务数据
        if (SWCStringUtils.equals(isRecur, "Y")) {
            bizDataHelper.setEntityName("hsas_recurbizdata");
            // History rows in hsas_bizdatabsledrecord are saved only in the "Y" case; for any
            // other isRecur value the built list is not saved.
            if (bizDataBsledRecordList != null && bizDataBsledRecordList.size() > 0) {
                bsledRecordHelper.save(bizDataBsledRecordList.toArray(new DynamicObject[bizDataBsledRecordList.size()]));
            }
        }

        // 更新业务数据
        bizDataHelper.update(dataEntities);

        // 将信息同步到标准的业务数据表中
        if (updateBizDataList.size() > 0) {
            // The service result is only written to the log and is not inspected.
            Map<String, Object> result = SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService",
                "updateBizData", new Object[] {updateBizDataList});
            log.info("BizDataUpdateBsledOp IHPDIBizDataService result is:{}", result);
        }

    }
}
