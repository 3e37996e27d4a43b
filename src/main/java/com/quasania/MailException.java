/*
 * Checked exception that carries only a message, for mail failures.
 */
package com.quasania;

class MailException extends Exception{
    public MailException(String message) {
        super(message);
    }
}
