/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.registry;

import java.util.Map;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.Message;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/** The registry over the Spring beans of the config and the objects registered since. */
public class MuleRegistry {

    private final DefaultListableBeanFactory beans;

    public MuleRegistry(DefaultListableBeanFactory beans) {
        this.beans = beans;
    }

    /** The one object of the type; null when there is none. */
    public <T> T lookupObject(Class<T> type) throws RegistrationException {
        Map<String, T> found = beans.getBeansOfType(type);
        if (found.size() > 1) {
            throw new RegistrationException(new Message("More than one object of type " + type.getName() + ": " + found.keySet()), null);
        }
        return found.isEmpty() ? null : found.values().iterator().next();
    }

    /** The object of that name; null when there is none. */
    public Object lookupObject(String key) {
        return beans.containsBean(key) ? beans.getBean(key) : null;
    }

    public void registerObject(String key, Object value) throws RegistrationException {
        try {
            beans.registerSingleton(key, value);
        } catch (IllegalStateException e) {
            throw new RegistrationException(new Message(e.getMessage()), e);
        }
    }

    /** The first registered transformer that takes the source type and gives the target type. */
    public Transformer lookupTransformer(DataType<?> source, DataType<?> target) throws TransformerException {
        for (Transformer transformer : beans.getBeansOfType(Transformer.class).values()) {
            if (transformer.isSourceDataTypeSupported(source) && target.getType().isAssignableFrom(transformer.getReturnDataType().getType())) {
                return transformer;
            }
        }
        throw new TransformerException(new Message("No transformer from " + source.getType().getName() + " to " + target.getType().getName()), null);
    }
}
