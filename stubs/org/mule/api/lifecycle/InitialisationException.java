/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class InitialisationException extends MuleException {

    public InitialisationException(Message message, Object component) {
        super(message, null);
    }
}
