/*
 * Runs accumulator, agency pay bill and pay detail validators through OperationHost.execute on
 * rows seeded in the in-memory store, and compares the messages each one reports. Every test
 * starts from OperationHost.reset, stores its fixtures, sets option variables and runs one
 * operation. The fixture builders fill in values the tests expect to pass, so each case changes
 * only the fields it tests. The host saves every row that draws no error, so a later run sees
 * those rows as stored.
 */
package kd.swc.hsas;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.OperationHost;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorEnableValidator;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyBillPermValidator;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPaySaveValidator;
import kd.swc.hsas.opplugin.validator.agencypay.PaydetailCreateBillValitor;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/* Accumulators, agency pay bills and pay details through OperationHost on seeded rows. */
public class PayTest {

    /**
     * Expected for a detail with abandonedstatus true, and in payDetailRulesInOrder also for row
     * A, whose onholdstatus is 6.
     */
    static final String ABANDONED = "发放明细已废弃，无法生成代发单。";
    /**
     * The name in parentheses is the batch holding the lock: other matches the batch given to
     * PayDetailLockHelper.lockData in createBillFromPayDetails, while payDetailRulesInOrder builds
     * the same text with createbill.
     */
    static final String LOCKED = "数据正在被其他操作（other）处理，请稍后再试。";

    @Before
    public void setUp() {
        // The store and caches are static and shared, so without this a test would find rows
        // stored by an earlier one, such as the salary parameter.
        OperationHost.reset();
    }

    /** A row of the entity with the given fields, not stored. */
    static DynamicObject obj(String entity, Object... kv) {
        // kv holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // kv[i + 1], and a name that is not a String throws ClassCastException.
        DynamicObject o = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** The row with the fields given, stored (its id set). */
    static DynamicObject save(DynamicObject o, Object... kv) {
        // The pairs are set before storing, so they replace values already on the row:
        // detail("paystate", "4") stores 4 over the default 1.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        new SWCDataServiceHelper(o.getEntityName()).save(new DynamicObject[] {o});
        return o;
    }

    static DynamicObject row(String entity, Object... kv) {
        return save(obj(entity, kv));
    }

    static OperateOption opt(String... kv) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < kv.length; i += 2) {
            option.setVariableValue(kv[i], kv[i + 1]);
        }
        return option;
    }

    /** Runs the operation with the validator as the metadata registers it; messages as "row:text" by row. */
    static List<String> run(String entity, String key, OperateOption option, AbstractValidator validator, DynamicObject... rows) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("permission", "47150e89000000ac");
        // No plug-in is given, so only this validator runs and no operation events fire; the host
        // then saves the rows it did not refuse.
        OperationResult result = OperationHost.execute(entity, key, rows, option, meta, null, validator);
        List<OperationResult.Message> sorted = new ArrayList<>(result.getValidateMessages());
        // List.sort is stable, so messages for one row keep the order the validator reported them
        // in.
        sorted.sort(Comparator.comparingInt(m -> m.row));
        List<String> msgs = new ArrayList<>();
        for (OperationResult.Message m : sorted) {
            // row is the 0-based index into rows, so "1:..." belongs to the second row passed.
            msgs.add(m.row + ":" + m.text);
        }
        return msgs;
    }

    /**
     * Each value becomes one unsaved row holding only the named field; used for payroll groups
     * (fbasedataid_id) and bill entries (paydetail).
     */
    static DynamicObjectCollection coll(String entity, String field, Object... values) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object v : values) {
            rows.add(obj(entity, field, v));
        }
        return rows;
    }

    @Test
    public void enableAccumulators() {
        DynamicObject plain = row("hsas_accumulator", "isacccalnoorder", false);
        DynamicObject noOrder = row("hsas_accumulator", "isacccalnoorder", true);
        DynamicObject param = row("hsbp_salaryparam", "id", 1L, "acccalnoorder", "0");
        // With acccalnoorder at 0 only row 1, noOrder, is refused; plain passes.
        assertEquals(Collections.singletonList("1:启用失败，不允许启用“运行时不校验累加计算顺序”字段值为“是”的累加器，请联系管理员。"),
                run("hsas_accumulator", "enable", opt(), new AccumulatorEnableValidator(), plain, noOrder));
        param.set("acccalnoorder", "1");
        new SWCDataServiceHelper("hsbp_salaryparam").save(new DynamicObject[] {param});
        // Once the parameter is stored again as 1, neither accumulator draws a message.
        assertEquals(0, run("hsas_accumulator", "enable", opt(), new AccumulatorEnableValidator(), plain, noOrder).size());
    }

    @Test
    public void operateAgencyPayBills() {
        long grp = row("hsas_payrollgrp", "name", "月薪组").getLong("id");
        DynamicObject own = row("hsas_agencypaybill", "payrollgrpmul", coll("grp", "fbasedataid_id", grp));
        // foreign also lists 99, an id with no stored payroll group row; only it, row 1, is
        // expected to be refused.
        DynamicObject foreign = row("hsas_agencypaybill", "payrollgrpmul", coll("grp", "fbasedataid_id", grp, 99L));
        assertEquals(Collections.singletonList("1:您仅有代发单的部分数据权限，无法操作。"),
                run("hsas_agencypaybill", "audit", opt(), new AgencyBillPermValidator(), own, foreign));
    }

    @Test
    public void agencyBillPermSkipAndUnknownBill() {
        DynamicObject foreign = row("hsas_agencypaybill", "payrollgrpmul", coll("grp", "fbasedataid_id", 99L));
        DynamicObject unsaved = obj("hsas_agencypaybill", "id", 12345L);
        // With skipCheckDataPermission false both rows are refused, including unsaved, whose id
        // was never stored; with true neither is.
        assertEquals(Arrays.asList("0:您仅有代发单的部分数据权限，无法操作。", "1:您仅有代发单的部分数据权限，无法操作。"),
                run("hsas_agencypaybill", "audit", opt("skipCheckDataPermission", "false"), new AgencyBillPermValidator(), foreign, unsaved));
        assertEquals(0, run("hsas_agencypaybill", "audit", opt("skipCheckDataPermission", "true"),
                new AgencyBillPermValidator(), foreign, unsaved).size());
    }

    /** A pay detail that may join a bill of org 10 and payroll group 5, with the changes given. */
    static long detail(Object... kv) {
        // These defaults match bill(): org 10, payroll group 5, agencypaystate 0, paystate 1, not
        // abandoned.
        return save(obj("hsas_paydetail", "org", 10L, "payrollgroup", 5L, "agencypaystate", "0", "paystate", "1",
                "abandonedstatus", false), kv).getLong("id");
    }

    static DynamicObject bill(Object... detailIds) {
        return row("hsas_agencypaybill", "org", 10L, "payrollgrpmul", coll("grp", "fbasedataid_id", 5L),
                "entryentity", coll("ent", "paydetail", detailIds));
    }

    @Test
    public void saveAgencyPayBills() {
        long good = detail();
        long paid = detail("paystate", "4");
        // Entry numbers in the text are 1-based while the prefix is the 0-based bill: bill 1 fails
        // on its second entry, paid, and bill 2 has no entries; bill 0 passes.
        assertEquals(Arrays.asList("1:代发分录第2行：数据发生变化，不符合添加条件，请确认调整。", "2:代发分录不能为空。"),
                run("hsas_agencypaybill", "save", opt(), new AgencyPaySaveValidator(), bill(good), bill(good, paid), bill()));
    }

    @Test
    public void agencyPaySaveLimitsAndDetailFilter() {
        // every rule of the detail filter refuses one row; a failed payment and this bill's own detail pass
        DynamicObject own = bill();
        // own is stored first so its id exists and a detail can point back to it.
        long ownId = own.getLong("id");
        Object[] ids = {detail("paystate", "5"), detail("org", 11L), detail("payrollgroup", 6L), detail("agencypaystate", "1"),
            detail("abandonedstatus", true), detail("agencypaybill", 777L), detail("agencypaybill", ownId, "agencypaystate", "1"),
            detail("paystate", "3")};
        own.set("entryentity", coll("ent", "paydetail", ids));
        List<String> msgs = run("hsas_agencypaybill", "save", opt(), new AgencyPaySaveValidator(), own);
        List<String> expected = new ArrayList<>();
        // Refused entries, 1-based: 2 org 11, 3 group 6, 4 agencypaystate 1, 5 abandoned, 6 bill
        // 777, 8 paystate 3.
        for (int i : new int[] {2, 3, 4, 5, 6, 8}) {
            expected.add("0:代发分录第" + i + "行：数据发生变化，不符合添加条件，请确认调整。");
        }
        assertEquals(expected, msgs);
        // no payroll group on the bill: any group; not a write-back: no filter at all; over 10,000 rows refused
        own.set("payrollgrpmul", new DynamicObjectCollection());
        // Only the group 6 detail remains, which a bill without groups is expected to accept.
        own.set("entryentity", coll("ent", "paydetail", ids[2]));
        DynamicObject other = bill(ids[1]);
        DynamicObject big = bill();
        // This gives 10,001 entries, one past the limit named in the message.
        for (int i = 0; i < 10001; i++) {
            big.getDynamicObjectCollection("entryentity").add(obj("ent", "paydetail", ids[0]));
        }
        // With iswriteback false, own and other pass without the detail filter, and only big is
        // refused, for its size.
        assertEquals(Arrays.asList("2:保存失败，代发单分录行超过限额10,000。"),
                run("hsas_agencypaybill", "save", opt("iswriteback", "false"), new AgencyPaySaveValidator(), own, other, big));
        // Without iswriteback the filter applies again: own still passes since it has no groups,
        // while other fails on its org 11 entry.
        assertEquals(Arrays.asList("1:代发分录第1行：数据发生变化，不符合添加条件，请确认调整。"),
                run("hsas_agencypaybill", "save", opt(), new AgencyPaySaveValidator(), own, other));
    }

    /** A pay detail that may go into an agency pay bill, of salary file number, with the changes given. */
    static DynamicObject payDetail(String number, Object... kv) {
        // salaryfilehis is an unsaved file row whose number appears in the message prefix; the
        // other fields are values the tests expect to pass.
        return save(obj("hsas_paydetail", "salaryfilehis", obj("hsas_salaryfile", "number", number), "paystate", "1",
                "agencypaystate", "0", "bankofferstatus", "0", "paysubjecthis", obj("subject", "cashintergration", "1"),
                "ismustbankcard", false), kv);
    }

    static String file(String number, String msg) {
        return "编号为" + number + "的档案：" + msg;
    }

    @Test
    public void createBillFromPayDetails() {
        DynamicObject good = payDetail("F1");
        DynamicObject abandoned = payDetail("F2", "abandonedstatus", true);
        DynamicObject locked = payDetail("F3");
        PayDetailLockHelper.lockData("other", Collections.singletonList(locked.getLong("id")));
        OperateOption option = opt();
        // good passes; abandoned and locked are refused as rows 1 and 2.
        assertEquals(Arrays.asList("1:" + file("F2", ABANDONED), "2:" + file("F3", LOCKED)),
                run("hsas_paydetail", "createbill", option, new PaydetailCreateBillValitor(), good, abandoned, locked));
        // The validator is expected to record its batch in the option, taken from the operation
        // key.
        assertEquals("createbill", option.getVariableValue("lockBatchId"));
        // Three ids are recorded, one per row passed in, the two refused rows included.
        assertEquals(3, option.getVariableValue("lockIds").split(",").length);
    }

    @Test
    public void payDetailRulesInOrder() {
        // Indexes 0 to 12 are A to M. G (6), K (10) and M (12) draw no message, although G changes
        // three states, K has the card it must have and M's account change bill has status E.
        DynamicObject[] rows = {payDetail("A", "onholdstatus", "6"), payDetail("B", "onholdstatus", "5"),
            payDetail("C", "onholdstatus", "2"), payDetail("D", "paystate", "4"), payDetail("E", "agencypaystate", "1"),
            payDetail("F", "bankofferstatus", "1"), payDetail("G", "paystate", "5", "agencypaystate", "1", "bankofferstatus", "1"),
            payDetail("H", "paysubjecthis", obj("subject")), payDetail("I", "ismustbankcard", true),
            payDetail("J", "perbankcard", 9L), payDetail("K", "ismustbankcard", true, "perbankcard", 9L),
            payDetail("L", "acctmodifybill", obj("modify", "billstatus", "B")),
            payDetail("M", "acctmodifybill", obj("modify", "billstatus", "E"), "bankofferstatus", "2")};
        String stop = "发放明细为停缓发或终止发放状态，无法生成代发单。";
        String state = "发放明细的发放状态、代发状态或银行报盘状态不符合要求，无法生成代发单。";
        String card = "发放明细的银行卡与是否必须有银行卡的要求不符，无法生成代发单。";
        List<String> expected = Arrays.asList("0:" + file("A", ABANDONED), "1:" + file("B", stop), "2:" + file("C", stop),
                "3:" + file("D", state), "4:" + file("E", state), "5:" + file("F", state),
                "7:" + file("H", "发放明细的货币兑付为空，无法生成代发单。"), "8:" + file("I", card), "9:" + file("J", card),
                "11:" + file("L", "发放明细存在未生效的账号变更单，无法生成代发单。"));
        // The locks this run takes under createbill are still held after it returns, as the other2
        // run below shows.
        assertEquals(expected, run("hsas_paydetail", "createbill", opt(), new PaydetailCreateBillValitor(), rows));
        // the same batch takes its own locks again; another batch is refused on every detail
        assertEquals(expected, run("hsas_paydetail", "createbill", opt(), new PaydetailCreateBillValitor(), rows));
        // other2 is another batch, so G and M, which passed both createbill runs, are refused;
        // they are rows 0 and 1 because only two rows are passed.
        List<String> msgs = run("hsas_paydetail", "other2", opt(), new PaydetailCreateBillValitor(), rows[6], rows[12]);
        assertEquals(Arrays.asList("0:" + file("G", "数据正在被其他操作（createbill）处理，请稍后再试。"),
                "1:" + file("M", "数据正在被其他操作（createbill）处理，请稍后再试。")), msgs);
    }
}
