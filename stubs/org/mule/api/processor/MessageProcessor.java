/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.processor;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public interface MessageProcessor {

    MuleEvent process(MuleEvent event) throws MuleException;
}
