/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.config.i18n;

public class Message {

    private final String text;

    public Message(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
