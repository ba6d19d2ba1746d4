/*
 * Plain stand-in for RemoteMessage of Huawei's HMS push SDK (com.huawei.hms:push), which no
 * registry here serves. It carries what the project's HMSMessagingService reads from a push:
 * sender, receiver and the data as JSON text.
 */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String from;
    private final String to;
    private final String data;

    /**
     * This stub builds a message from three strings, while the HMS class builds one from a Bundle.
     */
    public RemoteMessage(String from, String to, String data) {
        this.from = from;
        this.to = to;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * @return the push data as JSON text, or null
     */
    public String getData() {
        return data;
    }
}
