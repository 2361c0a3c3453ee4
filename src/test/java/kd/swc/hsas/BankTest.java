/*
 * Runs the validators for bank card import, bank offer log invalidation, calculation record
 * disapproval and on-hold bill submit through OperationHost. Rows are built with PayTest's row,
 * obj and save helpers, and each test compares the messages run returns as "index:text". setUp
 * resets OperationHost before each test, so rows stored by one test do not reach another. Local
 * helpers build employees with or without a current salary file, cards, approved calculation
 * records, person references, on-hold bills, and calculation records tied to a task number.
 */
package kd.swc.hsas;

import static kd.swc.hsas.PayTest.file;
import static kd.swc.hsas.PayTest.obj;
import static kd.swc.hsas.PayTest.opt;
import static kd.swc.hsas.PayTest.row;
import static kd.swc.hsas.PayTest.run;
import static kd.swc.hsas.PayTest.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.opplugin.validator.bankcardoperating.BankCardImportValidator;
import kd.swc.hsas.opplugin.validator.bankoffer.BankOfferLogInvalidValidator;
import kd.swc.hsas.opplugin.validator.cal.CalTableDisApproveValidator;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillSubmitValidator;

/* Bank cards, bank offers, calculation records and on-hold bills through OperationHost. */
public class BankTest {

    /**
     * The duplicate-card message of the import validator, with the trailing newline that each
     * expected entry carries.
     */
    static final String EXISTS = "银行卡号已存在，请重新填写。\n";

    @Before
    public void setUp() {
        OperationHost.reset();
    }

    /** An employee of the person, with a current salary file when filed. */
    static long employee(long person, boolean filed) {
        // Both the employee row and its salary file are current versions. Rows of an unfiled
        // employee are refused on import.
        long id = row("hrpi_employee", "person", person, "iscurrentversion", "1").getLong("id");
        if (filed) {
            row("hsas_salaryfile", "employee", id, "iscurrentversion", "1");
        }
        return id;
    }

    static DynamicObject card(long employee, String number) {
        return row("hrpi_perbankcard", "employee", employee, "bankcardnum", number);
    }

    static List<String> importCards(DynamicObject... rows) {
        // Each call starts from a fresh default option, and the returned list holds only refused
        // rows.
        return run("hrpi_perbankcard", "import", opt(), new BankCardImportValidator(), rows);
    }

    @Test
    public void importBankCards() {
        long e1 = employee(501L, true);
        long e2 = employee(502L, true);
        long e3 = employee(503L, false);
        // A stored, current, not deleted card of person 501. Row 3's 6222 clashes with it through
        // e1's person.
        row("hrpi_perbankcard", "person", 501L, "bankcardnum", "6222", "isdelete", "0", "iscurrentversion", "1");
        // Row 1's 62a5 fails the format check. Row 2 repeats row 0's 6225 for the same employee.
        // Row 3 matches the stored card, and row 4 belongs to unfiled e3. Row 0 passes, and so
        // does row 5, which uses 6225 for e2.
        assertEquals(Arrays.asList("1:“银行账号”字段格式不正确。\n", "2:" + EXISTS, "3:" + EXISTS,
                "4:您没有关联的人员薪资档案的权限，或该员工无可用的薪资档案，无法导入该人员的银行卡。\n"),
                importCards(card(e1, "6225"), card(e1, "62a5"), card(e1, "6225"), card(e1, "6222"), card(e3, "6226"),
                        card(e2, "6225")));
    }

    @Test
    public void bankCardLengthsNoEmployeeAndStaleCards() {
        long e1 = employee(501L, true);
        // Employee 9 has no hrpi_employee row but has a current salary file, so its rows are not
        // refused for lack of a file.
        row("hsas_salaryfile", "employee", 9L, "iscurrentversion", "1");
        // A deleted card does not count as existing, so row 3 with 6333 passes.
        row("hrpi_perbankcard", "person", 501L, "bankcardnum", "6333", "isdelete", "1", "iscurrentversion", "1");
        // A non-current card does not count either, so row 4 with 6444 passes.
        row("hrpi_perbankcard", "person", 501L, "bankcardnum", "6444", "isdelete", "0", "iscurrentversion", "0");
        // 51 digits exceed the limit of 50, as do the 51-character account name and the
        // 256-character description. All three messages go to row 0. The two empty numbers of rows
        // 5 and 6 raise no message.
        DynamicObject longRow = card(e1, String.join("", Collections.nCopies(51, "1")));
        longRow.set("accountname", String.join("", Collections.nCopies(51, "名")));
        longRow.set("description", String.join("", Collections.nCopies(256, "备")));
        // employee 9 has no employee record: both its rows count as person 0, so the second is a duplicate
        assertEquals(Arrays.asList("0:“银行账号”字段输入长度超出限定范围，最大长度为50。\n", "0:“账户名”字段输入长度超出限定范围，最大长度为50。\n",
                "0:“备注”字段输入长度超出限定范围，最大长度为255。\n", "2:" + EXISTS),
                importCards(longRow, card(9L, "7000"), card(9L, "7000"), card(e1, "6333"), card(e1, "6444"), card(e1, ""),
                        card(e1, "")));
    }

    @Test
    public void invalidateBankOfferLogs() {
        // L1, created by 1001, passes, which shows 1001 as the operating user. L4 is both someone
        // else's and already invalid but gets only the creator message, so the creator check wins.
        assertEquals(Arrays.asList("1:L2: 不允许对非本人操作的报盘记录进行报盘失效。", "2:L3: 报盘记录已失效，无需重复操作。",
                "3:L4: 不允许对非本人操作的报盘记录进行报盘失效。"),
                run("hsas_bankofferlog", "invalid", opt(), new BankOfferLogInvalidValidator(),
                        row("hsas_bankofferlog", "number", "L1", "creator", 1001L, "isfailure", false),
                        row("hsas_bankofferlog", "number", "L2", "creator", 2002L, "isfailure", false),
                        row("hsas_bankofferlog", "number", "L3", "creator", 1001L, "isfailure", true),
                        row("hsas_bankofferlog", "number", "L4", "creator", 2002L, "isfailure", true)));
    }

    /** An approved calculation record of salary file number, with the changes given. */
    static DynamicObject calPerson(String number, Object... kv) {
        // Every record starts from calstatus 4, and kv overrides fields before the save, so each
        // test row differs from the baseline only in the fields given.
        return save(obj("hsas_calperson", "salaryfilev", obj("hsas_salaryfile", "number", number), "calstatus", "4"), kv);
    }

    static List<String> disapprove(DynamicObject... rows) {
        return run("hsas_calperson", "disapprove", opt(), new CalTableDisApproveValidator(), rows);
    }

    @Test
    public void disapproveCalRecords() {
        // S1 with paystatus 5 passes, while S2 with paystatus 4 is refused as paid. file()
        // supplies the file-number prefix.
        assertEquals(Collections.singletonList("1:" + file("S2", "核算记录生成的对应明细已付款，无法直接反审批。")),
                disapprove(calPerson("S1", "paystatus", "5"), calPerson("S2", "paystatus", "4")));
    }

    @Test
    public void calRecordRulesInOrder() {
        // A through J each set up one condition, and each refused row gets exactly one message.
        DynamicObject[] rows = {calPerson("A"), calPerson("B", "onholdstatus", "5"), calPerson("C", "calstatus", "3"),
            calPerson("D", "salarystatus", "2"), calPerson("E", "salarystatus", "3"), calPerson("F", "paystatus", "3"),
            calPerson("G", "paystatus", "2", "onholdstatus", "2"), calPerson("H", "paystatus", "2", "onholdstatus", "4"),
            calPerson("I", "paystatus", "2", "onholdstatus", "4"), calPerson("J", "paystatus", "1")};
        // A has two pay details, and locking only the second one by operation "other" is enough
        // for A's lock message.
        row("hsas_paydetail", "calperson", rows[0].getLong("id"));
        long lockedId = row("hsas_paydetail", "calperson", rows[0].getLong("id")).getLong("id");
        PayDetailLockHelper.lockData("other", Collections.singletonList(lockedId));
        row("hsas_paydetail", "calperson", rows[7].getLong("id"), "bankofferstatus", "2");
        row("hsas_paydetail", "calperson", rows[8].getLong("id"), "bankofferstatus", "1");
        String prepared = "核算记录生成的对应明细已进入付款准备，无法直接反审批。";
        // H and J pass, so indexes 7 and 9 are absent.
        assertEquals(Arrays.asList("0:" + file("A", "数据正在被其他操作（other）处理，请稍后再试。"),
                "1:" + file("B", "核算记录为终止发放状态，无法直接反审批。"), "2:" + file("C", "核算记录的“核算状态”不为直接审批，无法直接反审批。"),
                "3:" + file("D", "核算记录正在进行工资条发布，无法直接反审批。"), "4:" + file("E", "核算记录已发布工资条，无法直接反审批。"),
                "5:" + file("F", "核算记录生成的对应明细已在付款中，无法直接反审批。"), "6:" + file("G", prepared),
                "8:" + file("I", prepared)), disapprove(rows));
    }

    /** A person reference of an on-hold bill or calculation record. */
    static DynamicObject person(String name, String number) {
        // Messages label the person by this hrpi_person's name and number, for example 张三 with P1.
        return obj("hsas_person", "person", obj("hrpi_person", "name", name, "number", number));
    }

    /** A stored on-hold bill of the salary file (id, number), with the changes given. */
    static DynamicObject onHold(long fileId, String status, Object... kv) {
        // Each bill's salary file is SF plus fileId, so bills of the same fileId count as the same
        // file.
        return save(obj("hsas_onholdbill", "status", status, "person", person("张三", "P1"),
                "salaryfile", obj("hsas_salaryfile", "id", fileId, "number", "SF" + fileId)), kv);
    }

    /** A calculation record with the pay state, and a task of that number. */
    static long calRecord(String payState, String task) {
        // Returns the record id, which the bills reference as caltableid.
        return row("hsas_calperson", "paystatus", payState, "employee", person("李四", "P2"),
                "salaryfile", obj("hsas_salaryfile", "number", "SF2"), "caltask", obj("hsas_caltask", "number", task)).getLong("id");
    }

    static List<String> submit(DynamicObject... rows) {
        return run("hsas_onholdbill", "submit", opt(), new OnHoldBillSubmitValidator(), rows);
    }

    @Test
    public void submitOnHoldBills() {
        // A stored status-2 bill of file 1 makes the status-1 bill of file 1 clash at row 0.
        onHold(1L, "2");
        DynamicObject clash = onHold(1L, "1");
        // The record behind caltableid has paystatus 4, so row 1 is refused as paid under task T1.
        DynamicObject paid = onHold(2L, "1", "caltask", obj("hsas_caltask", "id", 800L, "number", "T1"),
                "caltableid", calRecord("4", "T1"));
        // The two stored status-1 bills of file 4 see each other, and both rows 3 and 4 are
        // refused. File 3's single bill passes.
        assertEquals(Arrays.asList("0:张三(P1):人员薪资档案SF1只能存在一行停缓发状态不为“已解薪”的数据，无法提交并生效。",
                "1:李四（P2）：薪资档案编号（SF2）核算任务编码（T1）的发放状态为“已付款”，无法提交。",
                "3:张三(P1):人员薪资档案SF4只能存在一行停缓发状态不为“已解薪”的数据，无法提交并生效。",
                "4:张三(P1):人员薪资档案SF4只能存在一行停缓发状态不为“已解薪”的数据，无法提交并生效。"),
                submit(clash, paid, onHold(3L, "1"), onHold(4L, "1"), onHold(4L, "1")));
    }

    @Test
    public void onHoldBlockedStatusesOffersAndReleasedClash() {
        DynamicObject task = obj("hsas_caltask", "id", 801L, "number", "T2");
        // A paystatus 1 record of task T3 whose detail below is offered (bankofferstatus 1).
        long offered = calRecord("1", "T3");
        // A paystatus 1 record of task T4 whose detail below has bankofferstatus 2.
        long notOffered = calRecord("1", "T4");
        row("hsas_paydetail", "calperson", offered, "bankofferstatus", "1");
        row("hsas_paydetail", "calperson", notOffered, "bankofferstatus", "2");
        // File 20 has stored bills in statuses 4 and 2, yet its status-1 bill at row 5 passes, so
        // neither status causes a clash.
        onHold(20L, "4");
        onHold(20L, "2", "caltask", task);
        // Row 0 in status 2 is refused as on hold, and row 1 in status 4 as released under T2. Row
        // 2 in status 6 is refused as abandoned. Row 3's record has an offered detail, giving the
        // offer message with T3. Row 4's record, whose detail has bankofferstatus 2, passes.
        assertEquals(Arrays.asList("0:张三（P1）：人员薪资档案（SF10）已停缓发，无法提交并生效。", "1:张三（P1）：核算任务（T2）已解薪，无法提交并生效。",
                "2:张三（P1）：人员薪资档案（SF11）已废弃，无法提交并生效。",
                "3:李四(P2)：核算任务编码：T3中的核算记录生成的发放明细已导出报盘。请确认报盘文件中明细均未付款并已失效，避免重复支付！"),
                submit(onHold(10L, "2"), onHold(12L, "4", "caltask", task), onHold(11L, "6"),
                        onHold(13L, "1", "caltask", task, "caltableid", offered),
                        onHold(14L, "1", "caltask", obj("hsas_caltask", "id", 802L), "caltableid", notOffered), onHold(20L, "1")));
    }
}
