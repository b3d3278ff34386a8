/*
 * Mutable holder for user name, password, device id and local device name, all null until set.
 */
package de.lorrazo.budgetbuddy.common.communication;

public class LoginCredentials {
    public String UserName = null;
    public String Password = null;
    public String DeviceId = null;
    public String LocalDeviceName = null;
}
