/* Audit of salary files: the file's person needs a certificate. */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资档案审核证件校验器
 */
public class PersonCertValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // All person ids feed one certificate query, and the resulting set answers each row's
        // lookup.
        List<Long> personIds = Arrays.stream(dataEntities).map(ede -> ede.getDataEntity().getLong("person.id"))
                .collect(Collectors.toList());
        Set<Long> personsWithCert = Arrays.stream(new SWCDataServiceHelper("hsas_personcert")
                .query("person.id", new QFilter[] {new QFilter("person.id", "in", personIds)}))
                .map(cert -> cert.getLong("person.id")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A row passes if any certificate row exists for its person. Several rows of the same
            // person therefore all pass or all fail together.
            if (!personsWithCert.contains(dataEntity.getDataEntity().getLong("person.id"))) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("人员没有证件信息，不能审核。", "PersonCertValidator_0", "swc-hsas-opplugin"));
            }
        }
    }
}
