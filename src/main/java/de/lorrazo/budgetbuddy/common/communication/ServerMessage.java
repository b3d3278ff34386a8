/*
 * Mutable pair of result type and content strings returned from the server.
 */
package de.lorrazo.budgetbuddy.common.communication;

public class ServerMessage {
    public String type;
    public String content;
}
