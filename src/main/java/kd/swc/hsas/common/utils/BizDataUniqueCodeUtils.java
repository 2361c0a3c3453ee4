package kd.swc.hsas.common.utils;

/** Unique code of a business data row: its identify number joined to its item id. */
public class BizDataUniqueCodeUtils {

    public static String getBizDataUniqueCode(String identifyNumber, long itemId) {
        return identifyNumber + "_" + itemId;
    }
}
