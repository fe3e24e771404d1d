/*
 * Integer status codes: up 1, down 0, unknown -1, error -99.
 */
package app.devices;

public class Status
{
    public static int STATUS_UP             =  1;
    public static int STATUS_DOWN           =  0;
    public static int STATUS_UNKNOWN        = -1;
    public static int STATUS_ERROR          = -99;
}
