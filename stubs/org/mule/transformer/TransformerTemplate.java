/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.transformer;

/** A transformer whose work is done by a callback. */
public class TransformerTemplate extends AbstractTransformer {

    private final TransformerCallback callback;

    public TransformerTemplate(TransformerCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doTransform(Object src) {
        return callback.doTransformation(src);
    }

    public interface TransformerCallback {

        Object doTransformation(Object src);
    }

    /** Replaces whatever payload there is with the one given. */
    public static class OverwitePayloadCallback implements TransformerCallback {

        private final Object payload;

        public OverwitePayloadCallback(Object payload) {
            this.payload = payload;
        }

        public Object doTransformation(Object src) {
            return payload;
        }
    }
}
