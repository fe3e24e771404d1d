/*
 * An empty public class in the devices package, without any members.
 */
package app.devices;

public class Placeholder
{
}
