/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api;

import org.mule.config.i18n.Message;

public class MessagingException extends MuleException {

    public MessagingException(MuleEvent event, Throwable cause) {
        this(null, event, cause);
    }

    public MessagingException(Message message, MuleEvent event, Throwable cause) {
        super(message, cause);
    }
}
