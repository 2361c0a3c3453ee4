/* Queries over calculation records (hsas_calperson) of the calculation list. */
package kd.swc.hsas.business.cal.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSASCalListService {

    /** Ids of the calculation records that have a pay detail already exported in a bank offer. */
    public Set<Long> getBankOfferExportedIds(List<Long> calPersonIds) {
        QFilter filter = new QFilter("calperson.id", "in", calPersonIds)
                .and("bankofferstatus", "=", BankOfferEnum.OFFERED.getCode());
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject detail : new SWCDataServiceHelper("hsas_paydetail").query("calperson.id", filter.toArray())) {
            ids.add(detail.getLong("calperson.id"));
        }
        return ids;
    }
}
