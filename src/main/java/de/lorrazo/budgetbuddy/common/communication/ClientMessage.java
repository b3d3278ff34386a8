/*
 * Mutable pair of message type and content strings, both null until set.
 */
package de.lorrazo.budgetbuddy.common.communication;

public class ClientMessage {
    public String messageType = null;
    public String content = null;
}
