/*
 * Tests the operation plug-ins and a validator for calculation step setups, calculation result
 * templates and migration templates. Each test builds rows in memory, runs them through
 * OperationHost under an operation key with options, a plug-in and validators, then checks the
 * validation messages and the rows read back through SWCDataServiceHelper. The builders cfg, tpl
 * and mig make fresh rows, and seed helpers store data first where a rule depends on it. msgs
 * flattens results into "row level text" strings, where row is the 0-based index within the batch.
 */
package kd.swc.hsas;

import static kd.swc.hsas.PayTest.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.OperationHost;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.migrationtpl.MigrationTemplateValidator;
import kd.swc.hsas.opplugin.web.calresulttpl.CalResultTplSaveOp;
import kd.swc.hsas.opplugin.web.calresulttpl.CalResultTplSubmitOp;
import kd.swc.hsas.opplugin.web.calstep.CalStepCfgNextOp;
import kd.swc.hsas.opplugin.web.calstep.CalStepCfgSaveOp;
import kd.swc.hsas.opplugin.web.calstep.CalStepCfgSubmitOp;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Calculation step setups, result templates and migration templates. */
public class CalSetupTest {

    /**
     * Entity keys serve both as operation targets and as query targets; ENT is the entry
     * collection of a migration template.
     */
    private static final String CFG = "hsas_calstepcfg";
    private static final String TPL = "hsas_calresulttpl";
    private static final String MIG = "hsas_migrationtpl";
    private static final String ENT = "hsas_migrationtplent";

    /**
     * Runs before each test, because exact stored-row counts and the defaults list assume no rows
     * are left over from earlier tests.
     */
    @Before
    public void setUp() {
        OperationHost.reset();
    }

    // ---------- calculation step setups ----------

    /** A complete setup: a step with one sub step (calculation person filter) and a page for it. */
    private static DynamicObject cfg(String number) {
        DynamicObject cfg = new DynamicObject(CFG);
        cfg.set("number", number);
        cfg.set("name", "步骤" + number);
        // Tree row 12 has pid 11, so it is a sub step of step 11; the page row's stepentid 12 ties
        // the page to that sub step.
        DynamicObjectCollection tree = cfg.getDynamicObjectCollection("cfgtreeent");
        tree.add(obj("cfgtreeent", "id", 11L, "pid", 0L, "stepname", "核算"));
        tree.add(obj("cfgtreeent", "id", 12L, "pid", 11L, "substepname", "计算", "entity", "hsas_calperson",
                "iscalpersonfilter", true, "calpersontarget", "id", "calpersonfield", "calperson"));
        cfg.getDynamicObjectCollection("stepdefpageent").add(obj("stepdefpageent", "caltaskstatus", "2", "stepentid", 12L));
        return cfg;
    }

    /** Gap 1 (no name), gap 2 (sub step without entity), gap 3 (page of an unknown step), complete. */
    private static DynamicObject[] cfgs() {
        // The order matters: C1..C4 get message rows 0..3, so each expected message starts with
        // that index.
        DynamicObject[] rows = {cfg("C1"), cfg("C2"), cfg("C3"), cfg("C4")};
        rows[0].set("name", null);
        // Index 1 is the sub step row, the one that carries the entity.
        rows[1].getDynamicObjectCollection("cfgtreeent").get(1).set("entity", null);
        // 99 matches no tree row id, so the page points at a missing step.
        rows[2].getDynamicObjectCollection("stepdefpageent").get(0).set("stepentid", 99L);
        return rows;
    }

    /**
     * GAP2 has no row and level prefix, because its level is Warning on save with currentTab "2"
     * and FatalError on submit, so each test prepends its own.
     */
    private static final String GAP1 = "0 FatalError C1：请填写“名称”。";
    private static final String GAP2 = "C2：子步骤“计算”：请选择“实体”。";
    private static final String GAP3 = "2 FatalError C3：页面定义第1行：对应的步骤不存在。";

    @Test
    public void nextChecksStep1Only() {
        // Only the step 1 gap (row 0) is reported, and three of the four rows end up stored.
        OperationResult r = run(CFG, "next", cfgs(), null, new CalStepCfgNextOp());
        assertEquals(Arrays.asList(GAP1), msgs(r));
        assertEquals(3, count(CFG));
    }

    @Test
    public void saveRefusesSteps1And3AndWarnsOnStep2() {
        DynamicObject[] rows = cfgs();
        // With currentTab "2" the sub step gap is only a warning, so C2 is stored along with C4,
        // giving a count of 2.
        OperationResult r = run(CFG, "save", rows, opt("currentTab", "2"), new CalStepCfgSaveOp());
        assertEquals(Arrays.asList(GAP1, "1 Warning " + GAP2, GAP3), msgs(r));
        // An id still at 0 shows the refused row got no id assigned by a save.
        assertEquals(0L, rows[0].getLong("id"));
        assertEquals(2, count(CFG));
        // With currentTab "1" the step 2 check does not run at all, so GAP2 is missing from the
        // list.
        r = run(CFG, "save", cfgs(), opt("currentTab", "1"), new CalStepCfgSaveOp());
        assertEquals(Arrays.asList(GAP1, GAP3), msgs(r));
    }

    @Test
    public void submitRefusesAllThreeSteps() {
        OperationResult r = run(CFG, "submit", cfgs(), null, new CalStepCfgSubmitOp());
        assertEquals(Arrays.asList(GAP1, "1 FatalError " + GAP2, GAP3), msgs(r));
        // Only C4, the complete setup, gets stored.
        assertEquals(1, count(CFG));
    }

    @Test
    public void stepRules() {
        DynamicObject[] rows = {cfg("D1"), cfg("D2"), cfg("D3")};
        // With number and name both null, row 0's messages carry no number prefix; the expected
        // list shows that the checks then run in the order name, number, steps, pages.
        rows[0].set("number", null);
        rows[0].set("name", null);
        rows[0].getDynamicObjectCollection("cfgtreeent").clear();
        DynamicObjectCollection tree = rows[1].getDynamicObjectCollection("cfgtreeent");
        tree.get(0).set("stepname", "");
        tree.get(1).set("substepname", null);
        DynamicObject sub = rows[2].getDynamicObjectCollection("cfgtreeent").get(1);
        // calpersonfield is cleared while the person filter stays on; the task and period filters
        // are switched on with periodendfield never set, so each of the three filter checks fails.
        sub.set("calpersonfield", null);
        sub.set("istaskfilter", true);
        sub.set("tasktarget", "id");
        sub.set("isperiodfilter", true);
        sub.set("periodstartfield", "startdate");
        sub.set("periodtarget", "period");
        rows[2].getDynamicObjectCollection("stepdefpageent").get(0).set("caltaskstatus", "");
        OperationResult r = run(CFG, "submit", rows, null, new CalStepCfgSubmitOp());
        assertEquals(Arrays.asList("0 FatalError 请填写“名称”。", "0 FatalError 请填写“编码”。",
                "0 FatalError 请至少配置一个核算步骤。", "0 FatalError 页面定义第1行：对应的步骤不存在。",
                "1 FatalError D2：步骤配置第1行：请填写“步骤名称”。", "1 FatalError D2：步骤配置第2行：请填写“子步骤名称”。",
                "2 FatalError D3：子步骤“计算”：按核算人员过滤时，请填写核算人员的目标字段和关联字段。",
                "2 FatalError D3：子步骤“计算”：按核算任务过滤时，请填写核算任务的目标字段和关联字段。",
                "2 FatalError D3：子步骤“计算”：按期间过滤时，请填写期间开始字段、期间结束字段和期间目标字段。",
                "2 FatalError D3：页面定义第1行：请选择“核算任务状态”。"), msgs(r));
    }

    // ---------- calculation result templates ----------

    private static DynamicObject tpl(String number, String isDefault, Long... groups) {
        // isDefault is the string "1" for default, while "0" or null means not default; each group
        // id becomes one payrollgroups entry.
        DynamicObject tpl = new DynamicObject(TPL);
        tpl.set("number", number);
        tpl.set("isdefault", isDefault);
        for (Long group : groups) {
            tpl.getDynamicObjectCollection("payrollgroups").add(obj("payrollgroups", "fbasedataid_id", group));
        }
        return tpl;
    }

    /** Stored: T1 default of G (100), T2 default of G and 200, T3 default of 300. */
    private static DynamicObject[] seedTpls() {
        // T1 and T2 share group 100, while T3 is alone in group 300, so a default for group 100
        // clears T1 and T2 but never T3.
        DynamicObject[] rows = {tpl("T1", "1", 100L), tpl("T2", "1", 200L, 100L), tpl("T3", "1", 300L)};
        new SWCDataServiceHelper(TPL).save(rows);
        return rows;
    }

    private static String defaults() {
        // Sorting makes the joined string independent of query order, for example "T3,T4".
        return Arrays.stream(new SWCDataServiceHelper(TPL).query("number", new QFilter("isdefault", "=", "1").toArray()))
                .map(o -> o.getString("number")).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void saveDefaultTemplateClearsOtherDefaultsOfItsGroups() {
        seedTpls();
        // T4 is a default in group 100, so T1 and T2 lose their default flag and only T3 and T4
        // stay default.
        OperationResult r = run(TPL, "save", new DynamicObject[]{tpl("T4", "1", 100L)}, null, new CalResultTplSaveOp());
        assertTrue(r.isSuccess());
        assertEquals("T3,T4", defaults());
    }

    @Test
    public void submitDefaultTemplateClearsOtherDefaultsOfItsGroups() {
        DynamicObject[] tpls = seedTpls();
        // T1, second in the batch, clears T2
        OperationResult r = run(TPL, "submit", new DynamicObject[]{tpls[2], tpls[0]}, null, new CalResultTplSubmitOp());
        assertTrue(r.isSuccess());
        assertEquals("T1,T3", defaults());
    }

    @Test
    public void nonDefaultOrGrouplessTemplatesClearNothing() {
        seedTpls();
        // T4 is not default, and T5 is default but has no groups, so neither clears anything; T5
        // itself is stored as a default.
        run(TPL, "save", new DynamicObject[]{tpl("T4", "0", 100L), tpl("T5", "1")}, null, new CalResultTplSaveOp());
        // A null isdefault counts as not default, so T6 clears nothing.
        run(TPL, "submit", new DynamicObject[]{tpl("T6", null, 100L)}, null, new CalResultTplSubmitOp());
        assertEquals("T1,T2,T3,T5", defaults());
    }

    // ---------- migration templates ----------

    private static long item(String entity, String number, String enable, long dataType, long org) {
        // The id read after save is the one the save assigned, so callers can match it against
        // resolved entries.
        DynamicObject item = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        item.set("number", number);
        item.set("enable", enable);
        item.set("datatype", dataType);
        item.set("createorg", org);
        new SWCDataServiceHelper(entity).save(new DynamicObject[]{item});
        return item.getLong("id");
    }

    /** Ids of S01 (salary item of org 1), P01 (support item) and F01 (fetch item of org 2); S02 of org 2, S03 disabled. */
    private static long[] seedItems() {
        // S02 (org 2) and S03 (disabled) are stored but not returned; they exist only so that
        // lookups of them fail.
        item("hsbs_salaryitem", "S02", "1", 1020L, 2L);
        item("hsbs_salaryitem", "S03", "0", 1020L, 1L);
        return new long[]{item("hsbs_salaryitem", "S01", "1", 1020L, 1L), item("hsbs_supportitem", "P01", "1", 1030L, 1L),
                item("hsbs_fetchitem", "F01", "1", 1010L, 2L)};
    }

    /** Template of org 1, lines 2..100; entries given as column, item type, number. */
    private static DynamicObject mig(String number, String taskType, String... entries) {
        DynamicObject tpl = new DynamicObject(MIG);
        DynamicObject org = new DynamicObject("bos_org");
        org.set("id", 1L);
        tpl.set("number", number);
        tpl.set("org", org);
        tpl.set("startline", 2);
        tpl.set("endline", 100);
        tpl.set("writetasktype", taskType);
        tpl.set("ismultimeoneperiod", false);
        // Entries come in triples, so the length must be a multiple of 3; for example, 9 strings
        // give entries with seq 1, 2 and 3.
        for (int i = 0; i < entries.length; i += 3) {
            tpl.getDynamicObjectCollection(ENT).add(obj(ENT, "seq", i / 3 + 1, "matchcolumn", entries[i],
                    "itemtype", entries[i + 1], "itemnumber", entries[i + 2]));
        }
        return tpl;
    }

    private static OperationResult migRun(String key, DynamicObject tpl, OperateOption option) {
        // Migration templates run with no plug-in, only the validator.
        return run(MIG, key, new DynamicObject[]{tpl}, option, null, new MigrationTemplateValidator());
    }

    private static List<String> entries(DynamicObject tpl) {
        // Formats each entry as seq, column, ":", item id, "/", data type id; for example "13N:" +
        // S01's id + "/1020".
        return tpl.getDynamicObjectCollection(ENT).stream().map(e -> e.getInt("seq") + e.getString("matchcolumn")
                + ":" + e.getLong("itemid") + "/" + e.getLong("datatype.id")).collect(Collectors.toList());
    }

    @Test
    public void saveResolvesItemsAndMakesPresetRows() {
        long[] ids = seedItems();
        // Task type "1" adds 12 preset rows (A..L, item ids 10001..10012, data type 1030),
        // numbered 1..12 ahead of the user rows, so those rows are renumbered 13..15.
        DynamicObject tpl = mig("M1", "1", "N", "1", "S01", "O", "2", "P01", "P", "4", "F01");
        assertTrue(migRun("save", tpl, null).isSuccess());
        // An empty filter array returns every stored template, and only M1 exists.
        DynamicObject stored = new SWCDataServiceHelper(MIG).query("id", new QFilter[0])[0];
        List<String> rows = entries(stored);
        assertEquals(15, rows.size());
        assertEquals(Arrays.asList("13N:" + ids[0] + "/1020", "14O:" + ids[1] + "/1030", "15P:" + ids[2] + "/1010", "1A:10001/1030"), rows.subList(0, 4));
        assertEquals("12L:10012/1030", rows.get(14));
        DynamicObject entry = stored.getDynamicObjectCollection(ENT).get(0);
        assertEquals(ids[0], entry.getLong("salaryitem"));
        assertEquals("工号", stored.getDynamicObjectCollection(ENT).get(3).getString("comment"));
        // Saving the stored template again keeps 15 rows, so preset rows are not added twice; the
        // 12 with item type "0" are the presets.
        assertTrue(migRun("save", stored, null).isSuccess());
        DynamicObjectCollection again = new SWCDataServiceHelper(MIG).query("id", new QFilter[0])[0].getDynamicObjectCollection(ENT);
        assertEquals(15, again.size());
        assertEquals(12, again.stream().filter(e -> "0".equals(e.getString("itemtype"))).count());
    }

    @Test
    public void presetRowsFollowTaskTypeAndItemsTheirOrg() {
        String s01 = ":" + seedItems()[0] + "/1020";
        // Task type "0" adds only the four presets A..D, so the user row becomes seq 5.
        DynamicObject regular = mig("M2", "0", "E", "1", "S01");
        assertTrue(migRun("save", regular, null).isSuccess());
        assertEquals(Arrays.asList("5E" + s01, "1A:10001/1030", "2B:10002/1030", "3C:10003/1030", "4D:10004/1030"),
                entries(regular));
        DynamicObject multi = mig("M3", "1", "N", "1", "S01");
        // Several runs in one period raise the preset count to 13; the 13th, M, has data type
        // 1010, so the user row becomes seq 14.
        multi.set("ismultimeoneperiod", true);
        migRun("save", multi, null);
        assertEquals("14N" + s01, entries(multi).get(0));
        assertEquals("13M:10013/1010", entries(multi).get(13));
        DynamicObject archived = mig("M4", "1", "N", "1", "S01");
        // An archived template gets no preset rows, so the user row keeps seq 1.
        archived.set("isarchiveddata", true);
        migRun("save", archived, null);
        assertEquals(Arrays.asList("1N" + s01), entries(archived));
        // S02 belongs to org 2, not the template's org 1, and S03 is disabled, so neither
        // resolves.
        OperationResult r = migRun("save", mig("M5", "1", "N", "1", "S02", "O", "1", "S03"), null);
        assertEquals(Arrays.asList("0 Error M5：分录第1行“薪酬项目”中该“S02”无对应项目。\n",
                "0 Error M5：分录第2行“薪酬项目”中该“S03”无对应项目。\n"), msgs(r));
    }

    /** Start line 1, regular task several times a period, a lower-case column, a duplicate and an unknown item. */
    private static DynamicObject bad() {
        DynamicObject bad = mig("M6", "0", "a", "1", "S01", "B", "1", "S01", "C", "1", "S09");
        bad.set("startline", 1);
        bad.set("ismultimeoneperiod", true);
        return bad;
    }

    @Test
    public void saveAndSubmitRefuseBadTemplates() {
        seedItems();
        List<String> expected = Arrays.asList("0 Error M6：数据起始行与数据结束行必须大于1。\n",
                "0 Error M6：写入薪资核算任务类型为常规/追加薪资核算时，一期多次值不能填是。\n",
                "0 Error M6：分录第1行对应列只能由大写字母组成。\n",
                "0 Error M6：分录第2行“薪酬项目”中该“S01”重复导入。\n",
                "0 Error M6：分录第3行“薪酬项目”中该“S09”无对应项目。\n");
        // Every error is reported with row 0, since the batch holds one template; the entry row
        // numbers appear inside the text instead.
        assertEquals(expected, msgs(migRun("save", bad(), null)));
        assertEquals(expected, msgs(migRun("submit", bad(), opt("isList", "false"))));
        // With isList "true" the submit passes, so these checks are skipped for submits from a
        // list.
        assertTrue(migRun("submit", bad(), opt("isList", "true")).isSuccess());
        // The single entry has item type "0" and item id 10001, matching a preset row, so the
        // template has no mapping of its own.
        DynamicObject onlyPreset = mig("M7", "1", "A", "0", "");
        // endline 1000003 minus startline 2 gives 1000001, just over the one-million limit.
        onlyPreset.set("endline", 1000003);
        onlyPreset.getDynamicObjectCollection(ENT).get(0).set("itemid", 10001L);
        assertEquals(Arrays.asList("0 Error M7：数据起始行与数据结束行的差值不得超过100万。\n", "0 Error M7：请新增映射关系配置。\n"),
                msgs(migRun("save", onlyPreset, opt("save", "true"))));
    }

    @Test
    public void unauditRefusesTemplateUsedByImportTask() {
        // Both templates have no entries; storing them directly assigns ids, so the import task
        // can refer to M8.
        DynamicObject[] tpls = {mig("M8", "1"), mig("M9", "1")};
        new SWCDataServiceHelper(MIG).save(tpls);
        DynamicObject task = new DynamicObject("hsas_importtask");
        task.set("migrationtpl", tpls[0].getLong("id"));
        new SWCDataServiceHelper("hsas_importtask").save(new DynamicObject[]{task});
        OperationResult r = run(MIG, "unaudit", tpls, null, null, new MigrationTemplateValidator());
        // Only M8, the one referenced by an import task, is refused; M9 passes.
        assertEquals(Arrays.asList("0 Error M8：模板已被迁移任务引用，不允许反审核。\n"), msgs(r));
    }

    // ---------- shared ----------


    private static OperateOption opt(String key, String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(key, value);
        return option;
    }

    private static OperationResult run(String entity, String key, DynamicObject[] rows, OperateOption option,
            AbstractOperationServicePlugIn plugin, kd.bos.entity.validate.AbstractValidator... validators) {
        // A null option is replaced by a fresh OperateOption, so callers may pass null.
        return OperationHost.execute(entity, key, rows, option == null ? OperateOption.create() : option,
                null, plugin, validators);
    }

    private static List<String> msgs(OperationResult r) {
        // Each message becomes row index, level and text joined by single spaces, for example "0
        // FatalError C1：请填写“名称”。".
        return r.getValidateMessages().stream().map(m -> m.row + " " + m.level + " " + m.text)
                .collect(Collectors.toList());
    }

    private static int count(String entity) {
        // Counts every stored row of the entity, since the filter array is empty.
        return new SWCDataServiceHelper(entity).query("id", new QFilter[0]).length;
    }
}
