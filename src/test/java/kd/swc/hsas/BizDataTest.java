/*
 * Drives the business data save, audit, abandon, record abandon, bsled update, reject, unaudit and
 * bsed update operations through OperationHost. Each test checks both the validation messages and
 * the rows left stored. Rows are built with PayTest's obj and save, then an entity and operation
 * key run with an OperateOption, an operation plugin and optionally a validator. Results are read
 * back through SWCDataServiceHelper queries. Some operations read ids and dates from SWCAppCache
 * under hsas_bizdata_cache_key or from a page cache, which the tests fill before running. setUp
 * resets OperationHost so each test starts empty.
 */
package kd.swc.hsas;

import static kd.swc.hsas.PayTest.obj;
import static kd.swc.hsas.PayTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.OperationHost;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataRecordValidator;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsas.opplugin.web.attbizdata.AttBizDataSummarySaveOp;
import kd.swc.hsas.opplugin.web.bizdatatpl.BizDataAbandonOp;
import kd.swc.hsas.opplugin.web.bizdatatpl.BizDataAuditOp;
import kd.swc.hsas.opplugin.web.bizdatatpl.BizDataRecordAbandonOp;
import kd.swc.hsas.opplugin.web.bizdatatpl.BizDataUpdateBsledOp;
import kd.swc.hsas.opplugin.web.bizdatatpl.NonRecurBizDataSaveOp;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class BizDataTest {
    /**
     * Entity names of the attendance, non-recurring, recurring, record, retro event and
     * modification record rows.
     */
    static final String ATT = "hsas_attbizdata", NONRECUR = "hsas_nonrecurbizdata", RECUR = "hsas_recurbizdata",
            RECORD = "hsas_bizdatarecord", EVENT = "hsas_retroevent", MODREC = "hsas_bizdatamodifyrec";

    @Before
    public void setUp() {
        OperationHost.reset();
    }

    @Test
    public void attSaveFillsCodesPersonAndTypedValues() throws Exception {
        DynamicObject person = save(obj("hsas_person", "name", "张三"));
        DynamicObject depemp = save(obj("hrpi_depemp", "person", person));
        DynamicObject item = item("加班费", 1020L);
        DynamicObject good = obj(ATT, "depemp", depemp, "attbizitem", item, "currency", currency(),
                "inputdecimalvalue", new BigDecimal("2.345"), "attstartdate", d("2024-03-01 08:30"),
                "attenddate", d("2024-03-31"));
        // This row has no value and no end date, so it is refused as row 1 with "must be numeric"
        // and is not saved.
        DynamicObject empty = obj(ATT, "depemp", depemp, "attbizitem", item, "attstartdate", d("2024-04-01"));
        // isListOp "false" with no importtype means the save reads inputdecimalvalue.
        OperationResult result = run(ATT, "save", opt("isListOp", "false"), new AttBizDataSummarySaveOp(), null,
                good, empty);
        assertEquals(Arrays.asList("row 1 FatalError: 业务项目“加班费”的值必须是数值。"), msgs(result));
        DynamicObject saved = only(ATT);
        // identifynumber is generated on save with an HSAS prefix.
        String code = saved.getString("identifynumber");
        assertTrue(code.startsWith("HSAS"));
        // bizuniquecode joins that code and the item id as code_itemId.
        assertEquals(code + "_" + item.getLong("id"), saved.getString("bizuniquecode"));
        // person is copied from the depemp's person.
        assertEquals(person.getLong("id"), saved.getLong("person"));
        // At the currency's amtprecision 2, 2.345 becomes 2.35, so a trailing 5 rounds up.
        assertEquals(new BigDecimal("2.35"), saved.getBigDecimal("amountvalue"));
        assertEquals("2.35", saved.getString("textvalue"));
        // The 08:30 time is cut from attstartdate.
        assertEquals(d("2024-03-01"), saved.getDate("attstartdate"));
    }

    @Test
    public void auditCreatesRetroEventsForAddListeners() throws Exception {
        DynamicObject reason = save(obj("hsas_retroreason", "name", "新增"));
        DynamicObject file = save(obj("hsas_salaryfile", "number", "F1"));
        // listenoptype "1,3" contains the audit's optype 1 seen in the event. The other item's "2"
        // does not, so b yields no event.
        DynamicObject listening = item("补贴", 1020L, "ischangelisten", true, "listenoptype", "1,3", "retroreason", reason);
        DynamicObject other = item("奖金", 1020L, "ischangelisten", true, "listenoptype", "2");
        DynamicObject a = obj(NONRECUR, "salaryfile", file, "bizitem", listening, "bsed", d("2024-02-01"));
        DynamicObject b = obj(NONRECUR, "salaryfile", file, "bizitem", other, "bsed", d("2024-02-01"));
        // Audit runs with the plugin only, and both rows go through.
        assertTrue(run(NONRECUR, "audit", opt(), new BizDataAuditOp(), null, a, b).isSuccess());
        DynamicObject event = only(EVENT);
        // The event carries a's id, a's bsed and optype 1.
        assertEquals(Arrays.asList(a.getLong("id") + " 2024-02-01 1"), events());
        assertEquals(file.getLong("id"), event.getLong("salaryfile"));
        assertEquals(listening.getLong("id"), event.getLong("bizitem"));
        // The event's retroreason comes from the listening item.
        assertEquals(reason.getLong("id"), event.getLong("retroreason.id"));
    }

    @Test
    public void abandonSetsStatusPersonChangesHpdiAndRetroEvents() throws Exception {
        DynamicObject listening = item("补贴", 1020L, "ischangelisten", true, "listenoptype", "2");
        // a is audited (C) with datasources 3, which later yields the hpdi_bizdata row.
        DynamicObject a = save(obj(RECUR, "identifynumber", "BD1", "auditstatus", "C", "datasources", "3",
                "action", 7L, "bizitem", listening, "salaryfile", 31L, "bsed", d("2024-01-01")));
        // b is only in status A and is refused. c below is audited but left out of the page cache,
        // so it is untouched.
        DynamicObject b = save(obj(RECUR, "identifynumber", "BD2", "auditstatus", "A", "bizitem", listening));
        // c is not among the page's ids to abandon
        DynamicObject c = save(obj(RECUR, "identifynumber", "BD3", "auditstatus", "C", "action", 8L,
                "bizitem", listening, "bsed", d("2024-01-02")));
        List<DynamicObject> changes = new ArrayList<>();
        // a gets three person changes: source 2 with cycle 1, source 2 with cycle 2, and source 1
        // with cycle 1. c gets one of source 2 with cycle 1.
        for (Object[] sourceCycle : new Object[][] {{"2", 1}, {"2", 2}, {"1", 1}}) {
            changes.add(save(obj("hsas_personchange", "source", sourceCycle[0], "bizdata", a.getLong("id"),
                    "cycle", sourceCycle[1], "status", "C")));
        }
        changes.add(save(obj("hsas_personchange", "source", "2", "bizdata", c.getLong("id"), "cycle", 1, "status", "C")));
        // Abandon reads its target ids from page p10's abandonIdList, here a and b.
        pageCache("p10", a, b);
        // isRecur "Y" selects the recurring entity, opreason is stored as the reason, and pageId
        // names the page cache.
        OperationResult result = run(RECUR, "donothing_abandon", opt("isRecur", "Y", "opreason", "重复录入",
                "pageId", "p10"), new BizDataAbandonOp(), null, a, b, c);
        // b's number prefixes the "select audited data" message at row 1.
        assertEquals(Arrays.asList("row 1 FatalError: BD2：请选择数据状态为“已审核”的数据。"), msgs(result));
        DynamicObject stored = stored(RECUR, a);
        assertEquals("F", stored.getString("auditstatus"));
        assertEquals("重复录入", stored.getString("opreason"));
        assertEquals("A", stored(RECUR, b).getString("auditstatus"));
        assertEquals("C", stored(RECUR, c).getString("auditstatus"));
        List<String> statuses = new ArrayList<>();
        for (DynamicObject change : changes) {
            statuses.add(stored("hsas_personchange", change).getString("status"));
        }
        // Only a's source 2, cycle 1 change becomes F. c's change of the same kind stays C because
        // c was not abandoned.
        assertEquals(Arrays.asList("F", "C", "C", "C"), statuses);
        DynamicObject hpdi = only("hpdi_bizdata");
        assertEquals("BD1", hpdi.getString("bizdatacode"));
        // The hpdi_bizdata row for BD1 has status 0.
        assertEquals("0", hpdi.getString("status"));
        // a's event uses its bsed and optype 2, which matches listenoptype "2".
        assertEquals(Arrays.asList(a.getLong("id") + " 2024-01-01 2"), events());
        DynamicObject rec = all(MODREC)[0];
        // The modification record holds the text before and after, the reason as description, and
        // modeltype 1.
        assertEquals("已审核 已废弃 重复录入 1", rec.getString("beforeupdate") + " " + rec.getString("afterupdate")
                + " " + rec.getString("description") + " " + rec.getString("modeltype"));
    }

    @Test
    public void recordAbandonAbandonsRecordsAndTheirNonRecurRows() throws Exception {
        DynamicObject listening = item("补贴", 1020L, "ischangelisten", true, "listenoptype", "2");
        DynamicObject silent = item("奖金", 1020L);
        DynamicObject r1 = save(obj(RECORD, "identifynumber", "R1", "auditstatus", "C", "datasources", "3"));
        DynamicObject r2 = save(obj(RECORD, "identifynumber", "R2", "auditstatus", "C", "datasources", "1"));
        // n1 points at r1 through the object and n2 at r2 through its id. n3 points at record id
        // 1, which is not abandoned, so it stays C.
        DynamicObject n1 = save(obj(NONRECUR, "bizdatarecord", r1, "bizitem", listening, "auditstatus", "C",
                "bsed", d("2024-05-01")));
        DynamicObject n2 = save(obj(NONRECUR, "bizdatarecord", r2.getLong("id"), "bizitem", silent, "auditstatus", "C"));
        DynamicObject n3 = save(obj(NONRECUR, "bizdatarecord", 1L, "bizitem", listening, "auditstatus", "C"));
        pageCache("p11", r1, r2);
        // Record abandon reads r1 and r2 from page p11 and cascades to their non-recurring rows.
        assertTrue(run(RECORD, "donothing_abandon", opt("opreason", "作废", "pageId", "p11"),
                new BizDataRecordAbandonOp(), null, r1, r2).isSuccess());
        assertEquals("F F", stored(RECORD, r1).getString("auditstatus") + " " + stored(RECORD, r2).getString("auditstatus"));
        for (DynamicObject n : new DynamicObject[] {n1, n2}) {
            DynamicObject row = stored(NONRECUR, n);
            // Cascaded rows get status F, the operation's reason, and modifier 1001, the operating
            // user.
            assertEquals("F 作废 1001", row.getString("auditstatus") + " " + row.getString("opreason") + " "
                    + row.getLong("modifier"));
        }
        assertEquals("C", stored(NONRECUR, n3).getString("auditstatus"));
        // Only r1, with datasources 3, yields an hpdi_bizdata row, here with modeltype 2. r2 with
        // datasources 1 yields none.
        assertEquals("R1 2", only("hpdi_bizdata").getString("bizdatacode") + " " + only("hpdi_bizdata").getString("modeltype"));
        // Only n1 has a listening item, so there is one event with n1's bsed and optype 2.
        assertEquals(Arrays.asList(n1.getLong("id") + " 2024-05-01 2"), events());
        // Two modification records are written, one per abandoned record, with modeltype 2.
        assertEquals(2, all(MODREC).length);
        assertEquals("2", all(MODREC)[0].getString("modeltype"));
    }

    @Test
    public void updateBsledSetsDateHistoryRecordsAndRetroEvents() throws Exception {
        DynamicObject listening = item("补贴", 1020L, "ischangelisten", true, "listenoptype", "1,3");
        DynamicObject later = save(obj(RECUR, "identifynumber", "B1", "bsled", d("2024-12-31"), "bizitem", listening,
                "datasources", "3"));
        DynamicObject earlier = save(obj(RECUR, "identifynumber", "B2", "bsled", d("2024-03-31"), "bizitem", listening));
        // The ids to update and the new date come from this app cache, not from the rows passed
        // in.
        SWCAppCache.get("hsas_bizdata_cache_key").put("updateBsledIdList",
                Arrays.asList(later.getLong("id"), earlier.getLong("id")));
        SWCAppCache.get("hsas_bizdata_cache_key").put("updatebsled", d("2024-06-30"));
        // updatebsledStr and isRecur "Y" go in as options, and both rows are updated.
        assertTrue(run(RECUR, "donothing_updatebsled", opt("updatebsledStr", "2024-06-30", "isRecur", "Y"),
                new BizDataUpdateBsledOp(), null, later, earlier).isSuccess());
        assertEquals(d("2024-06-30"), stored(RECUR, later).getDate("bsled"));
        assertEquals(d("2024-06-30"), stored(RECUR, earlier).getDate("bsled"));
        List<String> history = new ArrayList<>();
        for (DynamicObject h : all("hsas_bizdatabsledrecord")) {
            history.add(h.getString("bizdatacode") + " " + day(h.getDate("beforebsled")) + " " + day(h.getDate("afterbsled")));
        }
        Collections.sort(history);
        // Each history row keeps the code with its old and new bsled.
        assertEquals(Arrays.asList("B1 2024-12-31 2024-06-30", "B2 2024-03-31 2024-06-30"), history);
        List<String> recs = new ArrayList<>();
        for (DynamicObject rec : all(MODREC)) {
            recs.add(rec.getString("beforeupdate") + " " + rec.getString("afterupdate") + " " + rec.getString("operate"));
        }
        Collections.sort(recs);
        // Both modification records use operate 3.
        assertEquals(Arrays.asList("2024-03-31 2024-06-30 3", "2024-12-31 2024-06-30 3"), recs);
        // later moves back from 12-31 to 06-30, so its event date is 06-30. earlier moves forward
        // from 03-31, so its event date is 03-31. The event takes the earlier of the old and new
        // bsled.
        assertEquals(Arrays.asList(later.getLong("id") + " 2024-06-30 3", earlier.getLong("id") + " 2024-03-31 3"),
                events());
        // Only B1, with datasources 3, reaches hpdi_bizdata.
        assertEquals("B1", only("hpdi_bizdata").getString("bizdatacode"));
    }

    @Test
    public void nonRecurSaveRescalesAndCopiesOrgFields() throws Exception {
        // The salary file carries org 513 and four org-related ids that the save copies onto each
        // row.
        DynamicObject file = save(obj("hsas_salaryfile", "org", 513L, "payrollregion", 21L, "payrollgroup", 22L,
                "adminorg", 23L, "empgroup", 24L));
        DynamicObject amount = item("奖金", 1020L, "createorg", 513L);
        DynamicObject count = item("次数", 1010L, "createorg", 513L);
        // good's own org 9 is replaced by the file's 513.
        DynamicObject good = obj(NONRECUR, "salaryfile", file, "bizitem", amount, "currency", currency(),
                "datavalue", "12.345", "bsed", d("2024-03-05 10:20"), "org", 9L);
        DynamicObject bad = obj(NONRECUR, "salaryfile", file, "bizitem", count, "datavalue", "abc");
        // With no isImport or isListOp option, datavalue text is parsed and checked.
        OperationResult result = run(NONRECUR, "save", opt(), new NonRecurBizDataSaveOp(), null, good, bad);
        assertEquals(Arrays.asList("row 1 FatalError: 业务项目“次数”的值必须是数值。"), msgs(result));
        DynamicObject saved = only(NONRECUR);
        // At precision 2, 12.345 becomes 12.35, and datasources is set to 1.
        assertEquals("12.35 1", saved.getString("datavalue") + " " + saved.getString("datasources"));
        assertEquals("513 21 22 23 24", saved.getString("org") + " " + saved.getString("payrollregion") + " "
                + saved.getString("payrollgroup") + " " + saved.getString("adminorg") + " " + saved.getString("empgroup"));
        // The 10:20 time is cut from bsed.
        assertEquals(d("2024-03-05"), saved.getDate("bsed"));
    }

    @Test
    public void rejectSetsCachedAuditedRowsToR() throws Exception {
        DynamicObject ok = save(obj(NONRECUR, "auditstatus", "C"));
        DynamicObject used = save(obj(NONRECUR, "auditstatus", "C", "usagecount", 2));
        DynamicObject saved = save(obj(NONRECUR, "auditstatus", "A"));
        // Only ok's id is listed under rejectIdList for page p14.
        SWCAppCache.get("hsas_bizdata_cache_key").put("rejectIdList_p14", Arrays.asList(ok.getLong("id")));
        // No plugin runs, only BizDataValidator.
        OperationResult result = run(NONRECUR, "donothing_reject", opt("opreason", "金额有误", "pageId", "p14"), null,
                new BizDataValidator(), ok, used, saved);
        // used, with usagecount 2, is refused as already used, and saved, in status A, is refused
        // as not audited.
        assertEquals(Arrays.asList("row 1 Error: 业务数据已被使用，驳回失败。", "row 2 Error: 业务数据状态不为已审核，驳回失败。"),
                msgs(result));
        // These fields are read from ok itself, not from storage. It now has status R, the reason
        // and modifier 1001.
        assertEquals("R 金额有误 1001", ok.getString("auditstatus") + " " + ok.getString("opreason") + " "
                + ok.getLong("modifier"));
    }

    @Test
    public void unauditRefusesOtherSourcesUsedAndStatusE() throws Exception {
        DynamicObject file = save(obj("hsas_salaryfile", "person", obj("hsas_person", "name", "李四")));
        DynamicObject item = item("奖金", 1020L);
        DynamicObject ok = obj(NONRECUR, "identifynumber", "U1", "datasources", "1", "auditstatus", "C");
        DynamicObject imported = obj(NONRECUR, "identifynumber", "U2", "datasources", "2", "auditstatus", "C");
        // nocounttimes 1 leads to the usage-count message, which names the file's person and the
        // item.
        DynamicObject used = obj(NONRECUR, "identifynumber", "U3", "datasources", "1", "auditstatus", "C",
                "nocounttimes", 1, "salaryfile", file, "bizitem", item);
        // Status E, like imported source 2, is refused with the "manual and audited only" message.
        DynamicObject statusE = obj(NONRECUR, "identifynumber", "U4", "datasources", "1", "auditstatus", "E");
        OperationResult result = run(NONRECUR, "unaudit", opt(), null, new BizDataValidator(), ok, imported, used,
                statusE);
        String onlyManual = "：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。";
        assertEquals(Arrays.asList("row 1 FatalError: U2" + onlyManual,
                "row 2 FatalError: 李四的奖金的使用次数>=1（含非薪资发放消费），不能进行反审核。", "row 3 FatalError: U4" + onlyManual),
                msgs(result));
        // Afterwards only U1 is stored. The refused rows are not.
        assertEquals("U1", only(NONRECUR).getString("identifynumber"));
    }

    @Test
    public void updateBsedRefusesUnchangedNonAuditedAndUsed() throws Exception {
        // R1's bsed already equals the target date 2024-05-01, so it reports no change.
        DynamicObject same = obj(RECORD, "identifynumber", "R1", "auditstatus", "C", "bsed", d("2024-05-01"));
        DynamicObject submitted = obj(RECORD, "identifynumber", "R2", "auditstatus", "B", "bsed", d("2024-04-01"));
        // usagecount 1 is refused even though the row is audited.
        DynamicObject used = obj(RECORD, "identifynumber", "R3", "auditstatus", "C", "usagecount", 1);
        DynamicObject ok = obj(RECORD, "identifynumber", "R4", "auditstatus", "C", "bsed", d("2024-04-01"));
        OperationResult result = run(RECORD, "donothing_updatebsed", opt("updatebsed", "2024-05-01"), null,
                new BizDataRecordValidator(), same, submitted, used, ok);
        String onlyAudited = "：仅支持状态为“已审核”且使用次数=0的数据更新生效日期。";
        assertEquals(Arrays.asList("row 0 FatalError: R1：生效日期无变化。", "row 1 FatalError: R2" + onlyAudited,
                "row 2 FatalError: R3" + onlyAudited), msgs(result));
        // The result still reports success beside the three fatal messages, and R4 is not refused.
        assertTrue(result.isSuccess());
    }

    @Test
    public void rangeIsFatalOrWarningByCtrlStrategy() throws Exception {
        DynamicObject file = save(obj("hsas_salaryfile", "org", 601L));
        // Upper bound 100 with ctrlstrategy "1", so a breach is fatal.
        DynamicObject capped = item("津贴", 1010L, "createorg", 601L, "ismaxvalnull", false,
                "maxvalue", new BigDecimal("100"), "ctrlstrategy", "1");
        OperationResult result = run(NONRECUR, "save", opt(), new NonRecurBizDataSaveOp(), null,
                obj(NONRECUR, "salaryfile", file, "bizitem", capped, "datavalue", "150"));
        // 150 against 100 is fatal, and nothing is saved.
        assertEquals(Arrays.asList("row 0 FatalError: 业务项目“津贴”的值150大于最大值100。"), msgs(result));
        assertEquals(0, all(NONRECUR).length);
        // Lower bound 0 with ctrlstrategy "0", so a breach is only a warning.
        DynamicObject floored = item("扣款", 1010L, "isminvalnull", false, "minvalue", BigDecimal.ZERO, "ctrlstrategy", "0");
        // importtype makes the attendance save read inputtextvalue.
        result = run(ATT, "save", opt("importtype", "new"), new AttBizDataSummarySaveOp(), null,
                obj(ATT, "attbizitem", floored, "inputtextvalue", "-5"));
        assertEquals(Arrays.asList("row 0 Warning: 业务项目“扣款”的值-5小于最小值0。"), msgs(result));
        // The warned row is still saved, with decimalvalue at scale 10: -5 becomes -5.0000000000.
        assertEquals(new BigDecimal("-5.0000000000"), only(ATT).getBigDecimal("decimalvalue"));
    }

    @Test
    public void nonRecurRebuildFromDecimalIgnoresDatavalueText() throws Exception {
        DynamicObject file = save(obj("hsas_salaryfile", "org", 602L));
        DynamicObject count = item("次数", 1010L, "createorg", 602L, "scalelimit", 2);
        // With isImport and isListOp both "false", the value is rebuilt from decimalvalue, and the
        // text abc is not checked.
        OperationResult result = run(NONRECUR, "save", opt("isImport", "false", "isListOp", "false"),
                new NonRecurBizDataSaveOp(), null, obj(NONRECUR, "salaryfile", file, "bizitem", count,
                        "datavalue", "abc", "decimalvalue", new BigDecimal("7.5")));
        assertEquals(Collections.emptyList(), msgs(result));
        // 7.5 rebuilt at scalelimit 2 gives 7.50.
        assertEquals("7.50", only(NONRECUR).getString("datavalue"));
    }

    @Test
    public void attRowsRefusedForTextPeriodAndRepeat() throws Exception {
        DynamicObject item = item("天数", 1010L);
        DynamicObject depemp = save(obj("hrpi_depemp", "person", 41L));
        // Shared period fields. The end date's 18:00 is dropped when compared by day.
        Object[] period = {"depemp", depemp, "attbizitem", item, "attstartdate", d("2024-03-01"),
            "attenddate", d("2024-03-31 18:00")};
        DynamicObject first = obj(ATT, period);
        first.set("inputtextvalue", "3");
        DynamicObject repeat = obj(ATT, period);
        repeat.set("inputtextvalue", "4");
        // A 09:00 start on the same day gives the same key as first, so row 1 repeats it.
        repeat.set("attstartdate", d("2024-03-01 09:00"));
        DynamicObject reversed = obj(ATT, "depemp", depemp, "attbizitem", item, "inputtextvalue", "1",
                "attstartdate", d("2024-04-02"), "attenddate", d("2024-04-01"));
        // This row has no dates, so only its number is checked.
        DynamicObject text = obj(ATT, "depemp", depemp, "attbizitem", item, "inputtextvalue", "x");
        OperationResult result = run(ATT, "save", opt("importtype", "new"), new AttBizDataSummarySaveOp(), null,
                first, repeat, reversed, text);
        // Row 3's number message is listed before the repeat and period messages of rows 1 and 2.
        assertEquals(Arrays.asList("row 3 FatalError: 业务项目“天数”的值必须是数值。",
                "row 1 FatalError: 同一人员、考勤项目和考勤期间的数据重复。", "row 2 FatalError: 考勤开始日期不能晚于考勤结束日期。"),
                msgs(result));
        // Only first is saved, and its text is stored at scale 10: 3 becomes 3.0000000000.
        assertEquals("3.0000000000", only(ATT).getString("textvalue"));
    }

    @Test
    public void unusableItemRefusedOnceWhetherOrgHasNoItemsOrOthers() throws Exception {
        // Org 604 has one usable item, org 603 has none, and the foreign item belongs to org 999.
        item("他用", 1010L, "createorg", 604L);
        DynamicObject foreign = item("外部", 1030L, "createorg", 999L);
        DynamicObject noItems = save(obj("hsas_salaryfile", "org", 603L));
        DynamicObject otherItems = save(obj("hsas_salaryfile", "org", 604L));
        OperationResult result = run(NONRECUR, "save", opt(), new NonRecurBizDataSaveOp(), null,
                obj(NONRECUR, "salaryfile", noItems, "bizitem", foreign, "datavalue", "a"),
                obj(NONRECUR, "salaryfile", otherItems, "bizitem", foreign, "datavalue", "b"));
        // Both files get the same message, whether their org has no items or only other items.
        String notUsable = " Error: 薪资档案算发薪管理组织下，该业务项目不可使用。";
        assertEquals(Arrays.asList("row 0" + notUsable, "row 1" + notUsable), msgs(result));
        // Org 604's item set stays cached until a save finds 50000 rows counted and clears "bd".
        Object[] late = {"salaryfile", otherItems, "bizitem", item("新增", 1010L, "createorg", 604L), "datavalue", "1"};
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // dealNum is 0 on the first run and 50000 on the second. Both runs are still refused,
            // so the new item only becomes usable on the third run below.
            SWCAppCache.get("hsas_bizdata_cache_key").put("dealNum", 50000 * i);
            refused.addAll(msgs(run(NONRECUR, "save", opt("isImport", "true"), new NonRecurBizDataSaveOp(), null,
                    obj(NONRECUR, late))));
        }
        assertEquals(Arrays.asList("row 0" + notUsable, "row 0" + notUsable), refused);
        // After the clear, the org's item set is reloaded and the late item is accepted.
        assertTrue(run(NONRECUR, "save", opt("isImport", "true"), new NonRecurBizDataSaveOp(), null,
                obj(NONRECUR, late)).isSuccess());
    }

    @Test
    public void rejectReasonRequiredAndBoundedOnRecords() throws Exception {
        DynamicObject used = obj(RECORD, "auditstatus", "C", "usagecount", 1);
        DynamicObject submitted = obj(RECORD, "auditstatus", "B");
        // 801 characters, one over the 800 limit.
        char[] tooLong = new char[801];
        Arrays.fill(tooLong, '因');
        List<String> all = new ArrayList<>();
        // A missing opreason, then an over-long one, then a valid one. Each reason problem gives
        // one message at row 0 and hides the row checks, which appear only with the valid reason.
        for (String reason : new String[] {null, new String(tooLong), "说明"}) {
            all.addAll(msgs(run(RECORD, "donothing_reject", reason == null ? opt() : opt("opreason", reason), null,
                    new BizDataRecordValidator(), used, submitted)));
        }
        assertEquals(Arrays.asList("row 0 Error: 请填写异常说明。", "row 0 Error: 异常说明不能超过800字符。",
                "row 0 Error: 业务数据已被使用，驳回失败。", "row 1 Error: 业务数据状态不为已审核，驳回失败。"), all);
    }

    @Test
    public void bsledRetroEventsNeedListenerAndADate() throws Exception {
        DynamicObject listening = item("补贴", 1020L, "ischangelisten", true, "listenoptype", "3");
        DynamicObject off = item("奖金", 1020L, "ischangelisten", false, "listenoptype", "3");
        DynamicObject dated = save(obj(NONRECUR, "bizitem", listening, "bsled", d("2024-08-31")));
        DynamicObject undated = save(obj(NONRECUR, "bizitem", listening));
        DynamicObject notListening = save(obj(NONRECUR, "bizitem", off, "bsled", d("2024-08-31")));
        // An empty id list means no bsled changes, so no modification record is written, yet
        // events still come from the rows passed.
        SWCAppCache.get("hsas_bizdata_cache_key").put("updateBsledIdList", Collections.emptyList());
        assertTrue(run(NONRECUR, "donothing_updatebsled", opt(), new BizDataUpdateBsledOp(), null, dated, undated,
                notListening).isSuccess());
        // Only dated gets an event. undated has no bsled, and notListening has ischangelisten
        // false.
        assertEquals(Arrays.asList(dated.getLong("id") + " 2024-08-31 3"), events());
        assertEquals(0, all(MODREC).length);
    }

    /**
     * Chooses the execute overload with or without a validator. plugin may be null for
     * validator-only runs.
     */
    private static OperationResult run(String entity, String key, OperateOption option,
            AbstractOperationServicePlugIn plugin, AbstractValidator validator, DynamicObject... rows) {
        return validator == null ? OperationHost.execute(entity, key, rows, option, null, plugin)
                : OperationHost.execute(entity, key, rows, option, null, plugin, validator);
    }

    /**
     * Status C, enable "1", and both bounds open; kv overrides fields, for example isminvalnull
     * false with a minvalue.
     */
    private static DynamicObject item(String name, long dataType, Object... kv) {
        DynamicObject item = obj("hsbs_bizitem", "name", name, "datatype", dataType, "enable", "1", "status", "C",
                "isminvalnull", true, "ismaxvalnull", true);
        return save(item, kv);
    }

    private static DynamicObject currency() {
        // Precision 2 drives the rounding of amount values, for example 2.345 to 2.35.
        return save(obj("bd_currency", "amtprecision", 2));
    }




    private static DynamicObject[] all(String entity) {
        // Reads every stored row of the entity, with no filter.
        return new SWCDataServiceHelper(entity).query("*", new QFilter[0]);
    }

    private static DynamicObject only(String entity) {
        DynamicObject[] rows = all(entity);
        // Fails the test unless exactly one row is stored.
        assertEquals(1, rows.length);
        return rows[0];
    }

    private static DynamicObject stored(String entity, DynamicObject row) {
        // Re-reads the row by id; a missing row ends in an index error.
        return new SWCDataServiceHelper(entity).query("*", new QFilter("id", "=", row.getLong("id")).toArray())[0];
    }

    private static void pageCache(String pageId, DynamicObject... rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        // Puts the ids under abandonIdList of the named page's cache, where the abandon operations
        // look.
        new SWCPageCache(SessionManager.getCurrent().getView(pageId)).put("abandonIdList", ids);
    }

    // Retro events as "bizdata retrodate optype", sorted.
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (DynamicObject event : all(EVENT)) {
            // The date is cut to the day, so a time of day never affects the comparison.
            events.add(event.getLong("bizdata") + " " + day(event.getDate("retrodate")) + " " + event.getString("optype"));
        }
        Collections.sort(events);
        return events;
    }

    private static List<String> msgs(OperationResult result) {
        List<String> msgs = new ArrayList<>();
        for (OperationResult.Message message : result.getValidateMessages()) {
            // Each message prints as "row N Level: text", the form the tests compare.
            msgs.add(message.toString());
        }
        return msgs;
    }

    private static OperateOption opt(String... kv) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < kv.length; i += 2) {
            // Reads the arguments as key and value pairs; an odd count throws on the last key.
            option.setVariableValue(kv[i], kv[i + 1]);
        }
        return option;
    }

    private static Date d(String text) throws ParseException {
        // Text longer than 10 characters carries a time. Parsing uses the default time zone.
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
    }

    private static String day(Date date) {
        // Day text used in event, history and modification record comparisons.
        return SWCDateTimeUtils.format(date, "yyyy-MM-dd");
    }
}
