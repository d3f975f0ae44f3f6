/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.transformer;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class TransformerException extends MuleException {

    public TransformerException(Message message, Throwable cause) {
        super(message, cause);
    }
}
