/*
 * Public-field holder for a session's state, user, active account group, web account type and
 * first-login flag.
 */
package de.lorrazo.budgetbuddy.common.model;

public class SessionInfo {

    public String SessionState;
    public String UserIdentifier;
    public String ActiveAccountGroup;
    public String WebAccountType;
    public boolean FirstLogin;

}
