/*
 * Blocks submission of on-hold bills in three passes that all add fatal errors to the same
 * submitted entities, so one bill can collect several messages. validate keys the submitted
 * entities by id, and checkOnHoldSubmit reloads those bills from the database. It rejects bills
 * whose stored status forbids submission and collects calculation-record-to-bill ids for bills
 * tied to a calculation task. Only when that map is non-empty does checkCalTableSubmit check the
 * linked calculation records for pay state and exported pay details. checkSalaryFileOnHoldStatus
 * always runs afterwards on the in-memory entities, rejecting task-less bills whose salary file
 * already has another active task-less bill stored or submitted with them.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 停缓发单据提交验证器
 */
public class OnHoldBillSubmitValidator extends SWCDataBaseValidator {

    /**
     * Resource project name passed to ResManager; each message key is SIMPLE_NAME plus a numeric
     * suffix, e.g. SIMPLE_NAME + "_5".
     */
    private static final String SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
    private static final String SIMPLE_NAME = OnHoldBillSubmitValidator.class.getSimpleName();
    // 不允许提交的停缓发单据状态：停缓发、终止发放、待解薪、已解薪
    private static final List<String> ONHOLDBILL_ONHOLDSTATUS_BLACK = Arrays.asList(new String[] {OnHoldStatusEnum.STATUS_ONHOLD.getCode() + "",
        OnHoldStatusEnum.STATUS_STOPPAY.getCode() + "", OnHoldStatusEnum.STATUS_TOPAY.getCode() + "", OnHoldStatusEnum.STATUS_RELEASE.getCode() + ""});
    // 停缓发单据发放状态：发放中,已发放
    private static final List<String> ONHOLDBILL_PAYSTATE_BLACK = Arrays.asList(new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});

    /**
     * Order matters: the calculation-record check reads the map that checkOnHoldSubmit fills, and
     * it is skipped when no surviving bill had a calculation task, so no record query is issued on
     * an empty id set.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 需继续校验的核算记录id与停缓发单id的映射
        Map<Long, Long> validCalTableIdToOnHoldIdMap = new HashMap<>(16);
        // Lets the checks that work from database rows map a row id back to the submitted entity
        // that must receive the error. It is keyed by the in-memory id, so a bill whose id is not
        // found in the database is passed over by the first two checks.
        Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject tempObj = dataEntity.getDataEntity();
            onHoldIdToEntityMap.put(tempObj.getLong("id"), dataEntity);
        }

        // 1.停缓发单校验
        checkOnHoldSubmit(onHoldIdToEntityMap, validCalTableIdToOnHoldIdMap);

        if (!validCalTableIdToOnHoldIdMap.isEmpty()) {
            // 2.所选停缓发单对应的核算记录校验
            checkCalTableSubmit(onHoldIdToEntityMap, validCalTableIdToOnHoldIdMap);
        }
        // 3.校验单据的薪酬档案唯一性
        checkSalaryFileOnHoldStatus(dataEntities);
    }

    /**
     * 校验单据的薪酬档案唯一性
     * 
     * @param dataEntities
     */
    private void checkSalaryFileOnHoldStatus(ExtendedDataEntity[] dataEntities) {
        // 1) 校验提交的停发单中是否存在同一薪酬档案
        List<ExtendedDataEntity> salaryFileOnHoldList = new ArrayList<>(dataEntities.length);
        // --筛选无关联核算任务的停缓发单
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
            Long calTaskId = salaryFileOnHoldObj.getLong("caltask.id");
            // A null or zero id both mean no calculation task. Only those bills take part in this
            // check, since task-linked bills are handled through checkCalTableSubmit.
            if (calTaskId == null || calTaskId.longValue() == 0) {
                salaryFileOnHoldList.add(dataEntity);
            }
        }
        // Returns early when every submitted bill is tied to a calculation task.
        if (salaryFileOnHoldList.size() == 0) {
            return;
        }
        // --按薪酬档案对单据分组
        Map<Long, List<ExtendedDataEntity>> cacheSalaryFileMap = new HashMap<>(salaryFileOnHoldList.size());
        for (ExtendedDataEntity dataEntity : salaryFileOnHoldList) {
            DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
            Long salaryFileId = salaryFileOnHoldObj.getLong("salaryfile.id");
            // A bill with no salary file cannot clash with another bill and is left out of the
            // grouping.
            if (salaryFileId == null || salaryFileId.longValue() == 0) {
                continue;
            }
            // Builds a map from salary file id to all task-less bills for that file in this
            // submission. The put after add re-stores the same list reference when the key already
            // exists.
            List<ExtendedDataEntity> cacheSalaryFileList = cacheSalaryFileMap.get(salaryFileId);
            if (cacheSalaryFileList == null) {
                cacheSalaryFileList = new ArrayList<>(10);
            }
            cacheSalaryFileList.add(dataEntity);
            cacheSalaryFileMap.put(salaryFileId, cacheSalaryFileList);
        }
        // --找出本次操作中状态为保存或已解薪的单据对应的薪酬档案
        Set<Long> salaryFileIdSet = new HashSet<>(cacheSalaryFileMap.size());
        // --本次操作中这些单据的id，查询数据库时排除
        Set<Long> onHoldIdSet = new HashSet<>(cacheSalaryFileMap.size());
        // --本次操作中存在多张保存状态单据的薪酬档案
        Set<Long> repeatSalaryFileIdSet = new HashSet<>(cacheSalaryFileMap.size());
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : cacheSalaryFileMap.entrySet()) {
            List<ExtendedDataEntity> cacheSalaryFileList = entry.getValue();
            if (cacheSalaryFileList.stream().filter(dataEntity -> SWCStringUtils.equals(dataEntity.getDataEntity().getString("status"),
                String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode()))).count() > 1) {
                repeatSalaryFileIdSet.add(entry.getKey());
            }
            for (ExtendedDataEntity dataEntity : cacheSalaryFileList) {
                DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
                String onHoldStatus = salaryFileOnHoldObj.getString("status");
                // Only the ids of saved or released bills go into onHoldIdSet. Other bills of the
                // same group that are stored with an active status are not excluded and can still
                // be returned by the query below.
                if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode()))
                    || SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                    salaryFileIdSet.add(entry.getKey());
                    onHoldIdSet.add(salaryFileOnHoldObj.getLong("id"));
                }
            }
        }
        // Nothing to compare when no group holds a saved or released bill.
        if (salaryFileIdSet.size() == 0) {
            return;
        }

        // 2) 校验数据库
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        // Excludes the submitted saved or released bills themselves, so such a bill is not counted
        // as its own duplicate; saved bills of one file in this submission are compared above.
        filter.and("id", "not in", onHoldIdSet);
        // Active statuses here are on hold, to pay, stop pay and save. A stored bill that is
        // already released never causes a clash.
        filter.and("status", "in",
            new String[] {String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())});
        // Limits the clash to stored bills that also have no calculation task, matching the
        // in-memory filter above.
        filter.and("caltask.id", "=", 0);
        // Example: submitted bill 7 is saved, has no task and uses salary file 100, and stored
        // bill 3 uses file 100, is on hold and has no task. The query returns bill 3, file 100
        // lands in querySalaryFileIdSet, and bill 7 receives message _5.
        DynamicObjectCollection onHoldColl = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[] {filter});
        if ((onHoldColl == null || onHoldColl.size() == 0) && repeatSalaryFileIdSet.isEmpty()) {
            return;
        }
        // The set collapses several stored bills on one salary file, so each submitted bill gets
        // this message only once.
        Set<Long> querySalaryFileIdSet = new HashSet<>(repeatSalaryFileIdSet);
        for (DynamicObject onHoldObj : onHoldColl) {
            Long salaryFileId = onHoldObj.getLong("salaryfile.id");
            if (salaryFileId == null || salaryFileId.longValue() == 0) {
                continue;
            }
            querySalaryFileIdSet.add(salaryFileId);
        }

        // 3) 校验提示信息
        for (Long salaryFileId : querySalaryFileIdSet) {
            // Every bill grouped under a clashing file is flagged, not only the saved or released
            // ones. The query only used keys of this map, so the null check is a guard.
            List<ExtendedDataEntity> onHoldList = cacheSalaryFileMap.get(salaryFileId);
            if (onHoldList == null || onHoldList.size() == 0) {
                continue;
            }
            for (ExtendedDataEntity dataEntity : onHoldList) {
                DynamicObject salaryFileOnHoldObj = dataEntity.getDataEntity();
                String personName = salaryFileOnHoldObj.getString("person.person.name");
                String personNumber = salaryFileOnHoldObj.getString("person.person.number");
                String salaryFileNumber = salaryFileOnHoldObj.getString("salaryfile.number");
                String errorMsg = MessageFormat.format(
                    ResManager.loadKDString("{0}({1}):人员薪资档案{2}只能存在一行停缓发状态不为“已解薪”的数据，无法提交并生效。",
                        SIMPLE_NAME + "_5", SWC_HSAS_OPPLUGIN, new Object[0]),
                    personName, personNumber, salaryFileNumber);
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }

        }

    }

    /**
     * Reads status from the stored bill rather than the submitted entity, so unsaved edits do not
     * change this result. A blocked status gets one of four messages that name the salary file
     * when there is no calculation task and the task number when there is. Other task-linked bills
     * are passed on through the map, and other task-less bills are rejected only when abandoned.
     */
    private void checkOnHoldSubmit(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap, Map<Long, Long> validCalTableIdToOnHoldIdMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] dynamicObjects = helper.query(
            "id,status,startdate,salaryfile.id,caltask.id,person.person.name,person.person.number,salaryfile.number,caltask.number,caltableid",
            new QFilter[] {new QFilter("id", "in", onHoldIdToEntityMap.keySet())});

        for (DynamicObject dynamicObject : dynamicObjects) {
            String onHoldStatus = dynamicObject.getString("status");
            String personName = dynamicObject.getString("person.person.name");
            String personNum = dynamicObject.getString("person.person.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");

            // 1.状态不允许提交的停缓发单
            if (ONHOLDBILL_ONHOLDSTATUS_BLACK.indexOf(onHoldStatus) >= 0) {
                String calTaskNumber = dynamicObject.getString("caltask.number");
                long calTaskId = dynamicObject.getLong("caltask.id");

                // 根据不同的停缓发单状态，定义不同的提示信息
                String msg = "";
                // msg starts empty, but the black list holds exactly the four statuses tested
                // below, so one branch in each half always fills it before the error is added.
                if (calTaskId == 0) {
                    if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已解薪，无法提交并生效。",
                            SIMPLE_NAME + "_6", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, salaryFileNum);
                    } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已停缓发，无法提交并生效。",
                            SIMPLE_NAME + "_7", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, salaryFileNum);
                    } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）为待解薪状态，无法提交并生效。",
                            SIMPLE_NAME + "_8", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, salaryFileNum);
                    } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已终止发放，无法提交并生效。",
                            SIMPLE_NAME + "_9", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, salaryFileNum);
                    }
                } else {
                    if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已解薪，无法提交并生效。",
                            SIMPLE_NAME + "_10", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, calTaskNumber);
                    } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已停缓发，无法提交并生效。",
                            SIMPLE_NAME + "_11", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, calTaskNumber);
                    } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）为待解薪状态，无法提交并生效。",
                            SIMPLE_NAME + "_12", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, calTaskNumber);
                    } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
                        msg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已终止发放，无法提交并生效。",
                            SIMPLE_NAME + "_13", SWC_HSAS_OPPLUGIN, new Object[0]), personName, personNum, calTaskNumber);
                    }
                }
                addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
            } else {
                long calTaskId = dynamicObject.getLong("caltask.id");
                if (calTaskId != 0) {
                    // Maps the bill's calculation record to the bill id. If another submitted bill
                    // has the same caltableid, the later one replaces the entry and alone receives
                    // that record's errors.
                    validCalTableIdToOnHoldIdMap.put(dynamicObject.getLong("caltableid"), dynamicObject.getLong("id"));
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))) {
                    // 薪资档案（{2}）已废弃，无法提交并生效。
                    String msg = MessageFormat.format(
                        ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）已废弃，无法提交并生效。", SIMPLE_NAME + "_14", SWC_HSAS_OPPLUGIN, new Object[0]),
                        personName, personNum, salaryFileNum);
                    addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
                }
            }
        }
    }

    /**
     * Loads the calculation records for the collected caltableid values. A record that is paying
     * or paid is rejected with its pay-state description. Otherwise, a record whose id is in the
     * helper's set is rejected with the exported-offer warning, so each record gets at most one of
     * the two messages.
     */
    private void checkCalTableSubmit(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap, Map<Long, Long> validCalTableIdToOnHoldIdMap) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_calperson");
        // 查询核算记录
        String selectProperties = "id,calstate,paystatus,employee,salaryfile.number,caltask.number";

        QFilter idFilter = new QFilter("id", "in", validCalTableIdToOnHoldIdMap.keySet());
        DynamicObject[] calTableArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});

        // 获取薪资档案对应发放明细已经生成了报盘数据文件的核算记录
        List<Long> calTableIds = Arrays.stream(calTableArr).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // The helper returns ids as strings, hence String.valueOf(id) in the membership test
        // below.
        Set<String> calTableSetIds = OnHoldBillHelper.validateSalaryFilePayDetail(calTableIds);
        for (DynamicObject obj : calTableArr) {
            String payState = obj.getString("paystatus");
            long id = obj.getLong("id");
            String empNumber = obj.getString("employee.person.number");
            String personName = obj.getString("employee.person.name");
            String taskNumber = obj.getString("caltask.number");
            if (ONHOLDBILL_PAYSTATE_BLACK.indexOf(payState) >= 0) {
                String salaryFileNumber = obj.getString("salaryfile.number");
                String msg = MessageFormat.format(
                    ResManager.loadKDString("{0}（{1}）：薪资档案编号（{2}）核算任务编码（{3}）的发放状态为“{4}”，无法提交。", SIMPLE_NAME + "_1",
                        SWC_HSAS_OPPLUGIN, new Object[0]),
                    personName, empNumber, salaryFileNumber, taskNumber, PayStateEnum.getDesc(payState));
                // Two lookups: the record id gives the bill id stored by checkOnHoldSubmit, and
                // the bill id gives the submitted entity that receives the error.
                ExtendedDataEntity dataEntity = onHoldIdToEntityMap.get(validCalTableIdToOnHoldIdMap.get(id));
                this.addFatalErrorMessage(dataEntity, msg);
            } else if (calTableSetIds.contains(String.valueOf(id))) {
                String msg = MessageFormat.format(
                    ResManager.loadKDString("{0}({1})：核算任务编码：{2}中的核算记录生成的发放明细已导出报盘。请确认报盘文件中明细均未付款并已失效，避免重复支付！",
                        SIMPLE_NAME + "_2", SWC_HSAS_OPPLUGIN, new Object[0]),
                    personName, empNumber, taskNumber);
                // Uses the same two-step lookup as the pay-state branch, so the warning lands on
                // the bill that referenced this record.
                ExtendedDataEntity dataEntity = onHoldIdToEntityMap.get(validCalTableIdToOnHoldIdMap.get(id));
                this.addFatalErrorMessage(dataEntity, msg);
            }

        }
    }
}
