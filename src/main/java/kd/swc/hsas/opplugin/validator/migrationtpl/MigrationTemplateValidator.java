/*
 * Validates salary data-migration templates for the save, submit and unaudit operations. validate
 * dispatches on the operate key. Save, and submit only when the "isList" variable equals "false",
 * run checkSaveAll. That method finds which template ids already exist in the database and passes
 * each entity through checkSave, then checkEntry and, unless the "save" variable is "true",
 * checkImportData. checkImportData resolves entry item numbers to ids through
 * MigrationTemplateHelper, writes ids and data types back onto the entries, shifts their seq, and,
 * when every item resolved, rebuilds the preset rows of item type "0". Unaudit instead rejects
 * templates that an import task references.
 */
package kd.swc.hsas.opplugin.validator.migrationtpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Errors are collected per entity through addErrorMessage and no check stops at the first error,
 * so one template can receive several messages in one run.
 */
public class MigrationTemplateValidator extends SWCDataBaseValidator {

    /**
     * Used with matches(), so the whole match column must consist of the uppercase letters A to Z.
     * For example "AB" passes, while "Ab" and "A1" fail.
     */
    public static final String regex = "[A-Z]*";

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Operate keys other than save, submit and unaudit pass without any check.
        if (SWCStringUtils.equals("save", operateKey)) {
            // 保存操作表单校验
            checkSaveAll();
        } else if (SWCStringUtils.equals("submit", operateKey)) {
            // 提交操作表单校验
            Map<String, String> variables = this.getOption().getVariables();
            String isList = variables.get("isList");
            // Submit repeats the save checks only when isList equals "false". Any other value, or
            // no value, skips them.
            if (StringUtils.equals(isList, Boolean.FALSE.toString())) {
                checkSaveAll();
            }
        } else if (SWCStringUtils.equals("unaudit", operateKey)) {
            // 反审核操作列表校验
            checkUnAudit();

        }

    }

    private void checkUnAudit() {
        // Ids of the whole batch are gathered so that one query covers every template instead of
        // one query per template.
        List<Long> idList = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        // Only the migrationtpl.id field of matching import tasks is read, which is all the
        // reference check needs.
        DynamicObjectCollection importTasks = helper.queryOriginalCollection("migrationtpl.id", new QFilter[] {new QFilter("migrationtpl.id","in",idList)});
        // Holds the template ids referenced by at least one import task. Several tasks pointing at
        // one template collapse into a single id.
        Set<Long> usedTemplateIdSet = new HashSet<>(idList.size());

        for(DynamicObject importTask:importTasks) {
            usedTemplateIdSet.add(importTask.getLong("migrationtpl.id"));
        }
        for(ExtendedDataEntity dataEntity : dataEntities) {
            // Only referenced templates get the error. The others may be unaudited.
            if (usedTemplateIdSet.contains(dataEntity.getDataEntity().getLong("id"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("模板已被迁移任务引用，不允许反审核。\n", "MigrationTemplateValidator_14", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 提交操作表单校验
     *
     * @param dataEntity
     * @param itemParamMapFromId
     */
    private void checkSubmit(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> itemParamMapFromId) {

        DynamicObject data = dataEntity.getDataEntity();
        // 获取分录单据体
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
        for (DynamicObject entry : matchEntrys) {

            // 项目类型
            String itemType = entry.getString("itemtype");
            // 项目ID
            Long itemId = entry.getLong("itemid");
            // The lookup key joins item type and item id. Type "1" with id 1001 gives "1-1001", so
            // the map passed in must be keyed the same way.
            String key = itemType + '-' + itemId;
            Map<String, Object> itemParam = itemParamMapFromId.get(key);

            // Preset rows of type "0" are not looked up.
            if (!SWCStringUtils.equals(itemType, "0")) {
                // 项目编号
                String itemNumber = (String) itemParam.get("itemnumber");
                if (itemParam == null) {
                    // 没找到该项目
                    String error = "";
                    if (SWCStringUtils.equals(itemType, "1")) {
                        error = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”无对应项目。\n",
                                "MigrationTemplateValidator_0", "swc-hsas-opplugin", new Object[0]);
                    } else if (SWCStringUtils.equals(itemType, "2")) {
                        error = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”无对应项目。\n",
                                "MigrationTemplateValidator_1", "swc-hsas-opplugin", new Object[0]);
                    } else if (SWCStringUtils.equals(itemType, "3")) {
                        error = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”无对应项目。\n",
                                "MigrationTemplateValidator_2", "swc-hsas-opplugin", new Object[0]);
                    } else if (SWCStringUtils.equals(itemType, "4")) {
                        error = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”无对应项目。\n",
                                "MigrationTemplateValidator_3", "swc-hsas-opplugin", new Object[0]);
                    } else {
                        // 不需要处理的类别
                        continue;
                    }
                    // {0} receives the entry's seq and {1} the item number.
                    error = MessageFormat.format(error, entry.getInt("seq"), itemNumber);
                    addErrorMessage(dataEntity, error);
                }
            }
        }

    }

    /**
     * 保存操作表单校验
     */
    private void checkSaveAll() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Ids of all entities are collected first so getExistDataSet can test them with a single
        // query.
        List<Long> idList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
            .collect(Collectors.toList());

        // 数据库中是否存在该数据
        Set<Long> existDataIdSet = getExistDataSet(idList);
        // The existence flag later decides whether old preset rows must be removed before new ones
        // are generated.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 遍历，表单数据校验
            checkSave(dataEntity,existDataIdSet.contains(dataEntity.getDataEntity().getLong("id")));
        }

    }

    /**
     * 保存校验
     *
     * @param dataEntity
     * @param isExist
     */
    private void checkSave(ExtendedDataEntity dataEntity,boolean isExist) {

        // 获取表单
        DynamicObject data = dataEntity.getDataEntity();
        // 数据起始行
        Integer startLine = data.getInt("startline");
        // 数据结束行
        Integer endLine = data.getInt("endline");
        // Both rows must exceed 1. With start 2, end 1000002 gives a difference of exactly
        // 1,000,000 and passes, while end 1000003 fails. Start 5 with end 3 fails the ordering
        // check, and start 1 fails whatever the end row is.
        if (startLine > 1 && endLine > 1) {
            // 两个均大于1 进行后续校验
            if (startLine > endLine) {
                // 起始行大于结束行，报错
                addErrorMessage(dataEntity,ResManager.loadKDString("数据结束行不能小于数据起始行。\n", "MigrationTemplateValidator_5", "swc-hsas-opplugin", new Object[0]));
            } else if (endLine - startLine > 1000000) {
                // 数据结束行减数据起始行大于100万 报错
                addErrorMessage(dataEntity,ResManager.loadKDString("数据起始行与数据结束行的差值不得超过100万。\n", "MigrationTemplateValidator_6", "swc-hsas-opplugin", new Object[0]));
            }
        } else {
            // 两个其中一个不大于1，报错
            addErrorMessage(dataEntity,ResManager.loadKDString("数据起始行与数据结束行必须大于1。\n", "MigrationTemplateValidator_4", "swc-hsas-opplugin", new Object[0]));
        }

        // 写入薪资核算任务类型为0时，一期多次值不能为是
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");
        // Only task type "0" forbids the multiple-runs-per-period flag. Other task types accept
        // either value.
        if ("0".equals(writeTaskType) && isMulTimeOnePeriod) {
            addErrorMessage(dataEntity,ResManager.loadKDString("写入薪资核算任务类型为常规/追加薪资核算时，一期多次值不能填是。\n",
                                         "MigrationTemplateValidator_15", "swc-hsas-opplugin", new Object[0]));
        }


        // Entry checks run even after header errors, so a single save reports every problem at
        // once.
        checkEntry(dataEntity,isExist);

    }

    /**
     * 单据体基础内容校验
     *
     * @param dataEntity
     * @param isExist
     */
    private void checkEntry(ExtendedDataEntity dataEntity,boolean isExist) {

        // 获取分录单据体
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
        // The four lists hold the distinct item numbers of types 1 to 4. They detect duplicates
        // here and later serve as the lookup keys in checkImportData.
        List<String> sLNumberList = new ArrayList<>(matchEntrys.size());
        List<String> sPNumberList = new ArrayList<>(matchEntrys.size());
        List<String> bSNumberList = new ArrayList<>(matchEntrys.size());
        List<String> fTNumberList = new ArrayList<>(matchEntrys.size());


        // Set when any entry of types 1 to 4 is first seen. Preset rows of type "0" do not count,
        // so a template holding only preset rows gets the "please add mapping" error.
        boolean hasUnPresetData = false ;

        for (DynamicObject entry : matchEntrys) {

            String itemType = entry.getString("itemtype");
            String matchColumn = entry.getString("matchcolumn");
            String itemNumber = entry.getString("itemnumber");

            // A bad column is reported, but the same entry still goes through the duplicate check
            // below.
            if(! checkMatchColumn(matchColumn)) {
                String errorMsg = ResManager.loadKDString("分录第{0}行对应列只能由大写字母组成。\n", "MigrationTemplateValidator_7",
                    "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, entry.getInt("seq"));
                addErrorMessage(dataEntity, errorMsg);
            }
            String errorMsg;
            // The first occurrence of a number is recorded and skipped; a repeat of it falls
            // through to the error. For salary rows numbered "S01", "S02", "S01", only the third
            // row is reported. The same number under two different types is allowed because each
            // type has its own list.
            if (SWCStringUtils.equals(itemType, "1")) {
                if (!sLNumberList.contains(itemNumber)) {
                    sLNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_9",
                        "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "2")) {
                if (!sPNumberList.contains(itemNumber)) {
                    sPNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_10",
                        "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "3")) {
                if (!bSNumberList.contains(itemNumber)) {
                    bSNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_11",
                        "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "4")) {
                if (!fTNumberList.contains(itemNumber)) {
                    fTNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_12",
                        "swc-hsas-opplugin", new Object[0]);
            } else {
                // 其它情况都不考虑
                continue;
            }
            // {0} receives the row's seq and {1} the duplicated number.
            errorMsg = MessageFormat.format(errorMsg, entry.getInt("seq"), itemNumber);
            addErrorMessage(dataEntity, errorMsg);
        }
        if (! hasUnPresetData){
            addErrorMessage(dataEntity, ResManager.loadKDString("请新增映射关系配置。\n", "MigrationTemplateValidator_8",
                "swc-hsas-opplugin", new Object[0]));
        }

        // 根据itemtype 和 itemnumber 获取 项目id（itemid）

        // 变量save为true时不校验导入数据
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        // When "save" is "true", items are neither resolved nor written back, and preset rows are
        // left as they are.
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            return;
        }
        checkImportData(dataEntity, sLNumberList,sPNumberList,bSNumberList,fTNumberList,isExist);

    }

    private void checkImportData(ExtendedDataEntity dataEntity, List<String> sLNumberList,
                                 List<String> sPNumberList,
                                 List<String> bSNumberList,
                                 List<String> fTNumberList,
                                 boolean isExist) {
        // 获取分录单据体
        DynamicObject data = dataEntity.getDataEntity();
        // Entries are reread from the entity because the loop below writes ids, data types and seq
        // back onto them.
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
        // 组织id
        Long orgId = data.getDynamicObject("org").getLong("id");
        // 存档标识
        boolean isArchivedData = data.getBoolean("isarchiveddata");


        // 获取项目对应参数信息
        Map<String, Map<String, Object>> sLItemParamMap = MigrationTemplateHelper.getItemParamMap("number",
                sLNumberList,
                "1",
            "hsbs_salaryitem",null,orgId);

        // Each map is keyed by item number and, per found item, holds at least "id" and
        // "dataTypeId", as read in the loop below.
        Map<String, Map<String, Object>> sPItemParamMap = MigrationTemplateHelper.getItemParamMap("number",
                sPNumberList,
                "2",
            "hsbs_supportitem",null,orgId);

        Map<String, Map<String, Object>> bSItemParamMap = MigrationTemplateHelper.getItemParamMap("number",
                bSNumberList,
                "3",
            "hsbs_bizitem",null,orgId);

        // Fetch items are looked up with a null org, unlike the other three types, which are
        // limited to the template's org.
        Map<String, Map<String, Object>> fTItemParamMap = MigrationTemplateHelper.getItemParamMap("number",
                fTNumberList,
                "4",
            "hsbs_fetchitem",null,null);


        // Stays true only if every entry of types 1 to 4 resolves. A single unknown item blocks
        // the rebuild of the preset rows.
        boolean checkResult = true;
        int addSeqValue;
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");
        // Shift applied to user rows so that preset rows, numbered from 1 by createPresetEntry,
        // come first. It is 4 for task type "0", 13 with multiple runs per period and 12
        // otherwise. A support-item row at seq 1 on a non-multi template thus becomes seq 13.
        if(SWCStringUtils.equals(writeTaskType,"0")){
            addSeqValue = 4;
        }else if(isMulTimeOnePeriod){
            addSeqValue=13;
        }else{
            addSeqValue=12;
        }

        // Used only to build data type references from the resolved dataTypeId.
        SWCDataServiceHelper dataTypeHelper = new SWCDataServiceHelper("hsbs_datatype");
        for (DynamicObject entry : matchEntrys) {
            // 项目类型
            String itemType = entry.getString("itemtype");
            String itemNumber = entry.getString("itemnumber");

            Map<String, Map<String, Object>> itemParamMap;
            String error = "";
            if (SWCStringUtils.equals(itemType, "1")) {
                itemParamMap = sLItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_0",
                        "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "2")) {
                itemParamMap = sPItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_1",
                        "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "3")) {
                itemParamMap = bSItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_2",
                        "swc-hsas-opplugin", new Object[0]);
            } else if (SWCStringUtils.equals(itemType, "4")) {
                itemParamMap = fTItemParamMap;
                error = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_3",
                        "swc-hsas-opplugin", new Object[0]);
            } else {
                // 非这四种类型：项目id为空时报项目类别不存在，其余跳过
                if (entry.getLong("itemid") == 0){
                    // Entries of any other type, preset rows included, are reported only when
                    // their itemid is 0. Otherwise they are left untouched, including their seq.
                    error = ResManager.loadKDString("分录第{0}行项目类别不存在。\n", "MigrationTemplateValidator_13",
                            "swc-hsas-opplugin", new Object[0]);
                    error = MessageFormat.format(error, entry.getInt("seq"));
                    addErrorMessage(dataEntity, error);
                }
                continue;
            }
            // 这里统一对行号和编号进行格式化
            error = MessageFormat.format(error, entry.getInt("seq"), itemNumber);

            // 按项目编号取项目参数
            Map<String, Object> itemParam = itemParamMap.get(itemNumber);
            // The loop continues after a failure so that every unresolved item is reported in the
            // same run.
            if (itemParam == null) {
                checkResult = false;
                error = MessageFormat.format(error, itemNumber);
                addErrorMessage(dataEntity, error);
            } else {

                // The resolved id goes into itemid and into the field matching the item type.
                Long itemId = (Long) itemParam.get("id");
                entry.set("itemid", itemId);
                if("1".equals(itemType)){
                    entry.set("salaryitem",itemId);
                } else if("2".equals(itemType)){
                    entry.set("supportitem",itemId);
                } else if("4".equals(itemType)){
                    entry.set("fetchitem",itemId);
                } else if("3".equals(itemType)){
                    entry.set("bizitem",itemId);
                } else{
                    continue;
                }

                entry.set("itemid", itemId);
                // The data type comes from the resolved item, so it is never taken from the user's
                // input.
                entry.set("datatype", dataTypeHelper.generateDynamicObject(itemParam.get("dataTypeId"), "id"));

                // 非存档数据，序号后移以留出预设项的位置
                if (!isArchivedData) {
                    // Archived templates keep their seq because they receive no preset rows.
                    entry.set("seq", entry.getInt("seq") + addSeqValue);
                }
            }

        }
        // For a template already in the database, old type "0" rows are removed first, so repeated
        // saves do not pile up preset rows.
        if (checkResult) {
           if(isExist){
             clearPresetItem(matchEntrys);
           }
            // Presets are chosen by the same task type and flag that chose addSeqValue.
            createPresetEntry(matchEntrys,isArchivedData,writeTaskType,data.getBoolean("ismultimeoneperiod"));
        }

    }

    private void  clearPresetItem(DynamicObjectCollection matchEntrys){
        // Removes every preset row wherever it sits in the collection. User rows keep their
        // shifted seq.
        matchEntrys.removeIf(entry->SWCStringUtils.equals("0", entry.getString("itemtype")));
    }

    /**
     * @Description:  新增预设固定业务项
     */
    private void createPresetEntry(DynamicObjectCollection matchEntrys,boolean isArchivedData,String writeTaskType,boolean isMulTimeOnePeriod){
        // Archived templates get no preset rows, matching the seq left unshifted for them.
        if (!isArchivedData) {
            int index = 1;
            // Rows are created from the entry type's metadata so they carry the same fields as
            // rows loaded with the template.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_migrationtpl");
            EntityType type = mainType.getAllEntities().get("hsas_migrationtplent");
            // When the list is empty nothing is added, but the user rows have already been shifted
            // by addSeqValue.
            List<PresetItemEnum> presetItemEnumList = MigrationTemplateHelper.getPresetItemEnumList(writeTaskType,isMulTimeOnePeriod);
            if(CollectionUtils.isEmpty(presetItemEnumList)){
                return;
            }
            for (PresetItemEnum presetItemEnum :presetItemEnumList)
            {
                // New rows are appended after the user rows in the collection, yet take seq 1, 2
                // and so on, filling the gap left by the shift.
                DynamicObject newEntry = (DynamicObject)type.createInstance();
                newEntry.set("seq", index);
                newEntry.set("matchcolumn",presetItemEnum.getMatchColumn());
                newEntry.set("itemtype","0");
                newEntry.set("itemid", presetItemEnum.getItemId());
                newEntry.set("datatype", presetItemEnum.getDataTypeId());
                // The comment is stored as the text for the current locale only.
                newEntry.set("comment", presetItemEnum.getComment().getLocaleString());
                matchEntrys.add(newEntry);
                index++;
            }
        }
    }


    /**
     * @Description: 校验匹配列
     * @param matchColumn
     * @return boolean
     */
    private boolean checkMatchColumn(String matchColumn){
        // A new pattern is compiled on every call, once per entry.
        return Pattern.compile(regex).matcher(matchColumn).matches();
    }

    private Set<Long> getExistDataSet(List<Long> idLst){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        DynamicObjectCollection datas =  helper.queryOriginalCollection("id", new QFilter[] {new QFilter("id", "in", idLst)});
        // An empty result means none of the batch is stored yet, so every entity is treated as new
        // and no preset rows are cleared.
        if (CollectionUtils.isEmpty(datas)){
            return new HashSet<>(0);
        }else {
            return datas.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        }
    }

}
