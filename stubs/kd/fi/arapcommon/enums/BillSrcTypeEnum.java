// Replacement of the shared AR/AP module: where a bill comes from (billsrctype).
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    COORDINATEADJUST("coordinateadjust");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
