/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api;

import org.mule.config.i18n.Message;

public class MuleException extends Exception {

    public MuleException(Message message, Throwable cause) {
        super(message == null ? (cause == null ? null : cause.getMessage()) : message.toString(), cause);
    }
}
