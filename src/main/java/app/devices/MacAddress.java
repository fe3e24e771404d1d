/*
 * Separators are stripped and the text upper-cased once, at construction. getVendorCode then only
 * checks for exactly twelve hex digits and returns the first six; null text throws at
 * construction.
 */
package app.devices;

/**
 * A MAC address as text, with any of the separators ':', '-', '.' or ' ' or none.
 */
public class MacAddress
{
    private final String hex;

    public MacAddress(String text) {
        hex = text.replaceAll("[:\\-. ]", "").toUpperCase();
    }

    /**
     * The vendor part (first three octets) as six upper-case hex digits, the form of
     * vendormacs.code, or "" when the text is not a MAC address.
     */
    public String getVendorCode() {
        return hex.matches("[0-9A-F]{12}") ? hex.substring(0, 6) : "";
    }
}
