/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;

public class DefaultMuleEvent implements MuleEvent {

    private final MuleMessage message;
    private final MuleContext muleContext;

    /** The event that carries a message on from the previous one. */
    public DefaultMuleEvent(MuleMessage message, MuleEvent previous) {
        this(message, previous.getMuleContext());
    }

    /** The first event of a message, as the host builds it. */
    public DefaultMuleEvent(MuleMessage message, MuleContext muleContext) {
        this.message = message;
        this.muleContext = muleContext;
    }

    public MuleMessage getMessage() {
        return message;
    }

    public MuleContext getMuleContext() {
        return muleContext;
    }
}
