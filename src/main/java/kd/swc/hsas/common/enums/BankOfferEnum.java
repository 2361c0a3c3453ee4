/* Bank offer state of a pay detail. */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.List;

public enum BankOfferEnum {
    NOT_OFFER("0"),
    OFFERED("1"),
    INVALID("2");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The states in which a pay detail may still go into an agency pay bill. */
    public static List<String> getBankOfferArray() {
        return Arrays.asList(NOT_OFFER.code, INVALID.code);
    }
}
