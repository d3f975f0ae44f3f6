/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api;

import java.util.List;

import org.mule.api.transformer.Transformer;

public interface MuleMessage {

    Object getPayload();

    /** A message property, as #[header:NAME] reads it; null when not set. */
    Object getProperty(String name);

    /** Runs the transformers over the payload in turn and keeps the last result as the payload. */
    void applyTransformers(MuleEvent event, List<? extends Transformer> transformers) throws MuleException;
}
