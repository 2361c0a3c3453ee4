/*
 * Runs the salary file save and audit plug-ins through OperationHost on files stored beforehand,
 * then reads related rows back from the in-memory store. Save is expected to copy a file's new
 * org, payroll group and person onto its business data and open on-hold bills, and to refuse a
 * second current file for one person and org. Audit is expected to set person status and
 * certificate, add person changes and cap retro dates. Each test changes files in memory and
 * checks results through stored, so assertions see the store rather than the objects passed in.
 */
package kd.swc.hsas;

import static kd.swc.hsas.PayTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.OperationHost;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.web.file.SalaryFileCommonSaveOp;
import kd.swc.hsas.opplugin.web.file.SalaryFileListAuditOp;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryFileTest {

    private static final String FILE = "hsas_salaryfile";

    @Before
    public void setUp() {
        OperationHost.reset();
    }

    @Test
    public void saveCardRefreshesBizDataAndOpenOnHoldBills() {
        DynamicObject f1 = file("F1", 100L, 1L, 10L, "A", null);
        DynamicObject nonRecur = row("hsas_nonrecurbizdata", "salaryfile", f1, "org", 10L);
        DynamicObject recur = row("hsas_recurbizdata", "salaryfile", f1, "org", 10L);
        // Of the on-hold bills with status 2, 4 and 6, only the status 2 one is expected to follow
        // the person change.
        DynamicObject open = row("hsas_onholdbill", "salaryfile", f1, "person", 1L, "status", "2");
        DynamicObject released = row("hsas_onholdbill", "salaryfile", f1, "person", 1L, "status", "4");
        DynamicObject abandoned = row("hsas_onholdbill", "salaryfile", f1, "person", 1L, "status", "6");
        // These changes are made only in memory; the store keeps org 10 until a save succeeds.
        f1.set("org", 20L);
        f1.set("payrollgroup", 30L);
        f1.set("person", 2L);

        OperateOption validateOnly = OperateOption.create();
        // With op set to validate, save is expected to fail and to leave the file and its business
        // data unchanged in the store.
        validateOnly.setVariableValue("op", "validate");
        assertFalse(save(validateOnly, f1).isSuccess());
        assertEquals(10L, stored(FILE, f1).getLong("org.id"));
        assertEquals(10L, stored("hsas_nonrecurbizdata", nonRecur).getLong("org.id"));

        OperationResult result = save(null, f1);
        assertTrue(result.isSuccess());
        for (DynamicObject data : new DynamicObject[] {stored("hsas_nonrecurbizdata", nonRecur), stored("hsas_recurbizdata", recur)}) {
            assertEquals(20L, data.getLong("org.id"));
            assertEquals(30L, data.getLong("payrollgroup.id"));
        }
        // Only the status 2 bill takes person 2; the status 4 and 6 bills keep person 1.
        assertEquals(2L, stored("hsas_onholdbill", open).getLong("person.id"));
        assertEquals(1L, stored("hsas_onholdbill", released).getLong("person.id"));
        assertEquals(1L, stored("hsas_onholdbill", abandoned).getLong("person.id"));

        DynamicObject f2 = file("F2", 200L, 2L, 20L, "A", null);
        // F2 shares person 2 and org 20 with the saved F1, so save is refused and the message
        // names F1.
        result = save(null, f2);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("F2：该人员在此组织下已有薪资档案（F1），不能重复保存。"), texts(result));
    }

    @Test
    public void auditSetsPersonsChangesCertsAndRetroDates() {
        long p1 = row("hsas_person", "status", "A").getLong("id");
        long p2 = row("hsas_person", "status", "A").getLong("id");
        long p3 = row("hsas_person", "status", "A").getLong("id");
        // p1 has a non-major and a major certificate, p2 only a non-major one, p3 none, and p4 a
        // major one.
        row("hsas_personcert", "person", p1, "ismajor", false, "certtype", 1L, "certnumber", "X1");
        row("hsas_personcert", "person", p1, "ismajor", true, "certtype", 2L, "certnumber", "M1");
        row("hsas_personcert", "person", p2, "ismajor", false, "certtype", 1L, "certnumber", "X2");
        long p4 = row("hsas_person", "status", "A").getLong("id");
        row("hsas_personcert", "person", p4, "ismajor", true, "certtype", 1L, "certnumber", "X4");
        DynamicObject f1 = file("F1", 1L, p1, 10L, "B", day(1));
        // F1's retro date lies before its first calculation date, while F2's lies after it.
        f1.set("retrodate", day(0));
        DynamicObject f2 = file("F2", 2L, p2, 10L, "B", day(2));
        f2.set("retrodate", day(5));
        DynamicObject f3 = file("F3", 3L, p2, 11L, "A", day(3));
        DynamicObject f4 = file("F4", 4L, p3, 10L, "B", day(4));
        DynamicObject f5 = file("F5", 5L, p4, 10L, "B", null);

        OperationResult result = audit(f1, f2, f3, f4, f5);
        assertTrue(result.isSuccess());
        assertEquals("审核成功。档案F5没有首次核算日期，未生成人员变动。", result.getMessage());
        assertTrue(result.isShowMessage());
        // F3 is refused for its status A, and F4 because p3 has no certificate; F5 passes but gets
        // no person change.
        assertEquals(Arrays.asList("F3：只有已提交的档案才能审核。", "F4：人员没有证件信息，不能审核。"), texts(result));
        assertEquals(Arrays.asList("C", "C", "A"), Arrays.asList(person(p1, "status"), person(p2, "status"), person(p3, "status")));
        // p1 takes its major certificate, M1 of type 2; p2 has no major one and takes its
        // non-major X2 of type 1.
        assertEquals(Arrays.asList("M1", "2", "X2", "1"),
            Arrays.asList(person(p1, "certnumber"), person(p1, "certtype"), person(p2, "certnumber"), person(p2, "certtype")));
        // The audit makes one change for each accepted file that has a first calculation date,
        // dated on that date.
        assertEquals(Arrays.asList(f1.getLong("id") + "/" + p1 + "/" + day(1), f2.getLong("id") + "/" + p2 + "/" + day(2)),
            personChanges());
        // A retro date before the first calculation date stays; F2's later one, day 5, is brought
        // back to day 2.
        assertEquals(day(0), stored(FILE, f1).getDate("retrodate"));
        assertEquals(day(2), stored(FILE, f2).getDate("retrodate"));
    }

    @Test
    public void saveRefusesOnlyAnotherCurrentFileOfPersonAndOrg() {
        DynamicObject f1 = file("F1", 1L, 1L, 10L, "A", null);
        DynamicObject oldVersion = file("F1", 1L, 1L, 10L, "A", null);
        // row already stored this version as current, so it is stored again to mark it as a former
        // one.
        oldVersion.set("iscurrentversion", "0");
        new SWCDataServiceHelper(FILE).save(new DynamicObject[] {oldVersion});
        DynamicObject otherFormer = file("F0", 5L, 1L, 10L, "A", null);
        otherFormer.set("iscurrentversion", "0");
        new SWCDataServiceHelper(FILE).save(new DynamicObject[] {otherFormer});
        DynamicObject otherOrg = file("F2", 2L, 1L, 11L, "A", null);

        // Neither F1's former version nor the former F0 of another boid blocks F1, and otherOrg
        // differs in org, so no message is expected.
        OperationResult result = save(null, f1, otherOrg);
        assertTrue(result.isSuccess());
        assertEquals(0, result.getValidateMessages().size());
    }


    private static DynamicObject file(String number, long boid, long person, long org, String status, Date firstBsed) {
        return row(FILE, "number", number, "boid", boid, "iscurrentversion", "1", "person", person, "org", org,
            "status", status, "firstbsed", firstBsed);
    }

    private static DynamicObject stored(String entity, DynamicObject row) {
        // Reads the row back by id, so the result shows what the operation wrote.
        return new SWCDataServiceHelper(entity).generateDynamicObject(row.getLong("id"), "");
    }

    private static String person(long id, String field) {
        return new SWCDataServiceHelper("hsas_person").generateDynamicObject(id, "").getString(field);
    }

    private static List<String> personChanges() {
        // Each change must have source 1 and status C; the changes are mapped to
        // salaryfile/person/changedate and sorted, so the result does not depend on query order.
        return Arrays.stream(new SWCDataServiceHelper("hsas_personchange").query("", new QFilter[0]))
            .peek(c -> assertEquals("1C", c.getString("source") + c.getString("status")))
            .map(c -> c.getLong("salaryfile.id") + "/" + c.getLong("person.id") + "/" + c.getDate("changedate"))
            .sorted().collect(Collectors.toList());
    }

    private static Date day(int day) {
        // Month 0 is January; day 0 rolls back to the last day of the previous month, so day(0)
        // falls before day(1).
        return new GregorianCalendar(2024, 0, day).getTime();
    }

    private static OperationResult save(OperateOption option, DynamicObject... files) {
        // Only validators the plug-in adds in onAddValidators run, and the metadata is empty.
        return OperationHost.execute(FILE, "save", files, option, new HashMap<>(), new SalaryFileCommonSaveOp());
    }

    private static OperationResult audit(DynamicObject... files) {
        return OperationHost.execute(FILE, "audit", files, null, new HashMap<>(), new SalaryFileListAuditOp());
    }

    private static List<String> texts(OperationResult result) {
        // Row indexes are dropped, and messages stay in the order the validators reported them,
        // unlike PayTest.run.
        return result.getValidateMessages().stream().map(m -> m.text).collect(Collectors.toList());
    }
}
