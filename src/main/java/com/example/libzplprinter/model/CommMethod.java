/*
 * Lists the four communication modes a MessagePrinter can carry in its met field.
 */
package com.example.libzplprinter.model;

public enum CommMethod {
    send_receive,
    send,
    receive,
    none
}
