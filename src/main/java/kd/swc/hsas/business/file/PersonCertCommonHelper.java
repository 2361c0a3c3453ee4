/* Certificate data of persons, taken from their certificates. */
package kd.swc.hsas.business.file;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Sets certtype and certnumber on hsas_person from that person's hsas_personcert rows, which are
 * sorted by id so the earliest created comes first.
 */
public class PersonCertCommonHelper {

    /** Each person takes certtype and certnumber from its major certificate, else from its first. */
    public static void calPersonCertByPersonId(List<Long> personIds) {
        DynamicObject[] certs = new SWCDataServiceHelper("hsas_personcert").query("id,person.id,ismajor,certtype,certnumber",
            new QFilter[] {new QFilter("person.id", "in", personIds)});
        // 先建的证件在前
        Arrays.sort(certs, Comparator.comparingLong(cert -> cert.getLong("id")));
        Map<Long, DynamicObject> personCert = new HashMap<>(certs.length);
        for (DynamicObject cert : certs) {
            long personId = cert.getLong("person.id");
            // With certificates 3 (not major), 5 (major) and 8 (major), 3 is taken first, 5
            // replaces it, and 8 does not, since the held one is already major.
            if (!personCert.containsKey(personId) || cert.getBoolean("ismajor") && !personCert.get(personId).getBoolean("ismajor")) {
                personCert.put(personId, cert);
            }
        }
        // Persons with no certificate are absent from personCert, so they are neither queried nor
        // changed.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_person");
        DynamicObject[] persons = helper.query("id,certtype,certnumber",
            new QFilter[] {new QFilter("id", "in", personCert.keySet())});
        for (DynamicObject person : persons) {
            // Never null: persons are queried only by the keys of personCert.
            DynamicObject cert = personCert.get(person.getLong("id"));
            person.set("certtype", cert.get("certtype"));
            person.set("certnumber", cert.get("certnumber"));
        }
        // All persons are written in one update call.
        helper.update(persons);
    }
}
