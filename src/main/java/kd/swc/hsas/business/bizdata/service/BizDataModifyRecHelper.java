/*
 * Records business data modifications and raises their retro events. saveBizDataModifyRec turns
 * each entity into a hsas_bizdatamodifyrec row. checkAndCreateRetroEventByUpdateBsled parses the
 * new bsled and hands it to BizDataServiceHelper.createRetroEvents. bizDataRecordAbandon finds the
 * nonrecurring data of obsolete records and passes it to checkAndCreateRetroEventForAbandon.
 */
package kd.swc.hsas.business.bizdata.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/** Modification records of business data, and the retro events of bsled changes and record abandons. */
public class BizDataModifyRecHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataModifyRecHelper.class);

    public static void saveBizDataModifyRec(List<BizDataModifyRecEntity> dataModifyRecs) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatamodifyrec");
        // User and time are read once before the loop, so every row of one call has the same
        // modifier and modifytime.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject[] recs = new DynamicObject[dataModifyRecs.size()];
        for (int i = 0; i < recs.length; i++) {
            BizDataModifyRecEntity entity = dataModifyRecs.get(i);
            DynamicObject rec = helper.generateEmptyDynamicObject();
            rec.set("salaryfile", entity.getSalaryFileId());
            rec.set("bizdatanum", entity.getBizDataNum());
            rec.set("bizitem", entity.getBizItemId());
            rec.set("bizitemgroup", entity.getBizItemGroupId());
            rec.set("updatefield", entity.getUpdateField());
            rec.set("beforeupdate", entity.getBeforeUpdate());
            rec.set("afterupdate", entity.getAfterUpdate());
            rec.set("description", entity.getDescription());
            rec.set("datasources", entity.getDataSources());
            rec.set("operate", entity.getOperate());
            rec.set("dataid", entity.getDataId());
            rec.set("modeltype", entity.getModelType());
            rec.set("modifier", userId);
            rec.set("modifytime", now);
            recs[i] = rec;
        }
        // All rows are saved in one call. An empty list builds and saves an empty array.
        helper.save(recs);
    }

    public static void checkAndCreateRetroEventByUpdateBsled(DynamicObject[] bizDatas, String updateBsledStr) {
        Date updateBsled = null;
        if (SWCStringUtils.isNotEmpty(updateBsledStr)) {
            try {
                // If the string cannot be parsed, the error is only logged and updateBsled stays
                // null, the same as for an empty string. Each event is then dated by the row's own
                // bsled alone.
                updateBsled = SWCDateTimeUtils.parseDate(updateBsledStr);
            } catch (ParseException e) {
                LOGGER.error("checkAndCreateRetroEventByUpdateBsled parse bsled error: {}", updateBsledStr);
            }
        }
        // The row date read is bsled, and the new value replaces it only when it is earlier. A row
        // bsled on the 20th with a new value on the 10th gives an event on the 10th, while a new
        // value on the 25th leaves the 20th.
        BizDataServiceHelper.createRetroEvents(bizDatas, BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode(),
                "bsled", updateBsled);
    }

    public static void bizDataRecordAbandon(DynamicObject[] bizDataRecords) {
        List<Long> abandonIds = new ArrayList<>(bizDataRecords.length);
        for (DynamicObject record : bizDataRecords) {
            // Only records whose auditstatus string equals the OBSOLETE code are taken. Records in
            // any other state raise no event.
            if (BizDataRecordAuditStateEnum.OBSOLETE.getCode().equals(record.getString("auditstatus"))) {
                abandonIds.add(record.getLong("id"));
            }
        }
        // Returns before any query when no record is obsolete.
        if (abandonIds.isEmpty()) {
            return;
        }
        // The selected fields are exactly the ones createRetroEvents reads: the item's listen
        // flag, its listened operation types and retro reason, bsed, and the ids.
        DynamicObject[] bizDatas = new SWCDataServiceHelper("hsas_nonrecurbizdata").query(
                "id,bsed,salaryfile.id,bizitem.id,bizitem.ischangelisten,bizitem.listenoptype,bizitem.retroreason",
                new QFilter[] {new QFilter("bizdatarecord.id", "in", abandonIds)});
        BizDataServiceHelper.checkAndCreateRetroEventForAbandon(bizDatas);
    }
}
