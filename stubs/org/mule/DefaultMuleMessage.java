/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule;

import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;

public class DefaultMuleMessage implements MuleMessage {

    private Object payload;
    private final Map<String, Object> properties;

    public DefaultMuleMessage(Object payload, MuleContext muleContext) {
        this(payload, Map.of(), muleContext);
    }

    /**
     * The context is not kept in this stub, whereas Mule's message holds on to it.
     */
    public DefaultMuleMessage(Object payload, Map<String, Object> properties, MuleContext muleContext) {
        this.payload = payload;
        this.properties = properties;
    }

    public Object getPayload() {
        return payload;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void applyTransformers(MuleEvent event, List<? extends Transformer> transformers) throws TransformerException {
        for (Transformer transformer : transformers) {
            payload = transformer.transform(payload);
        }
    }
}
