/*
 * Defines three public int constants; as compile-time constants, their values are copied into any
 * class that uses them.
 */
package kotlin.enums.sr.xhghcgicgfcnokndozkteke;

public final class jbbppavlrpbmswbawaqylqbywjypq {

    public static final int DNZZVUMNQF = 820569609;

    public static final int GEZAFNHPHB = -1100708858;

    public static final int LKMVYSPIMB = 726577916;
}
