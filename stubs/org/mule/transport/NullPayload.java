/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.transport;

/** The payload of a message that has none. */
public final class NullPayload {

    private static final NullPayload INSTANCE = new NullPayload();

    public static NullPayload getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "{NullPayload}";
    }
}
