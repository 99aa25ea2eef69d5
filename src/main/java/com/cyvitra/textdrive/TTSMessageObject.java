/*
 * Wraps one message string with a read flag, which stays false until setReadTrue marks it read.
 */
package com.cyvitra.textdrive;

@SuppressWarnings("ALL")
public class TTSMessageObject {

    public String message;
    public boolean wasRead;

    public TTSMessageObject(String mess) {

        message = mess;
    }

    public void setReadTrue() {

        wasRead = true;
    }
}
