/*
 * Holds the subject and body of a notification message and writes them as a single XML message
 * element. The body setter changes every carriage return to a newline.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;

/**
 * Name and encapsulation for notification (email/page) message content.
 */

public class NotificationMessage {

    private String subject;
    private String message;

    /**
     * Copies through the getters and setters, so the body goes through the same newline conversion
     * again.
     */
    public NotificationMessage(NotificationMessage msg) {
        this(msg.getSubject(), msg.getMessage());
    }

    public NotificationMessage(String subject, String msg) {
        setSubject(subject);
        setMessage(msg);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String sub) {
        subject = sub;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        // Each CR becomes one LF, so a CRLF pair becomes two newlines, e.g. "a\r\nb" becomes
        // "a\n\nb".
        if (msg != null) {
            // convert all CR to NL
            msg = msg.replace('\r', '\n');
        }
        message = msg;
    }

    public String toXML() {
        // Sizes the buffer for the fixed markup plus both texts; escaping can make the output
        // longer, and the builder then grows.
        StringBuilder xml = new StringBuilder(31 + ((subject != null) ? subject.length() : 0) +
            ((message != null) ? message.length() : 0));
        xml.append("<message");
        // The subject attribute is left out when the subject is null; the body always becomes the
        // element's text.
        if (subject != null) {
            xml.append(" subject='").append(CUtils.escapeXML(subject)).append('\'');
        }
        xml.append('>').append(CUtils.escapeXML(message)).append("</message>");
        return new String(xml);
    }

}
