/*
 * Per event, this processor resolves one merchant SKU from its configured template, calls the
 * connector's getFulfillmentIdentifierForMsku, and turns the returned value into the outgoing
 * event. initialise has to run before process, after setMuleContext: it locates or creates the
 * connector and caches the context's expression manager. Argument resolution goes through
 * evaluateExpressionCandidate, which evaluates Mule expressions against the message, and then
 * through transformArgument, which coerces the result to String. createResultEvent decides whether
 * the result replaces the payload, replaces the whole message, or becomes a null payload. All
 * failures are rethrown as MessagingException carrying the event.
 */
package org.mule.module.fws.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.module.fws.FWSCloudConnector;
import org.mule.transformer.TransformerTemplate;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.transport.NullPayload;
import org.mule.util.TemplateParser;

public class GetFulfillmentIdentifierForMskuMessageProcessor
    implements MessageProcessor, Initialisable, MuleContextAware
{

    protected final transient Log logger = LogFactory.getLog(getClass());
    /**
     * Connector that performs the lookup. It is set via setObject, or resolved in initialise when
     * still null.
     */
    protected FWSCloudConnector object;
    /**
     * Template for the SKU: a literal, an expression string, or a collection, array or map of such
     * values, re-evaluated for each event.
     */
    protected Object merchantSku;
    /**
     * Delimiters of Mule-style expressions, used to tell a whole-string expression from a template
     * with embedded ones.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    /**
     * The context from setMuleContext must already be present, since the registry and the
     * expression manager are both read from it.
     */
    public void initialise()
        throws InitialisationException
    {
        if (object == null) {
            lookupObjectInstance();
        }
        expressionManager = muleContext.getExpressionManager();
    }

    /**
     * Type lookup in the registry. A RegistrationException is reported as ambiguity between
     * several connectors. If nothing is found, a default connector is built and registered under
     * its class name, so the registry holds it from then on.
     */
    protected void lookupObjectInstance()
        throws InitialisationException
    {
        try {
            object = muleContext.getRegistry().lookupObject(FWSCloudConnector.class);
        } catch (RegistrationException e) {
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FWSCloudConnector.class)), this);
        }
        if (object == null) {
            try {
                object = new FWSCloudConnector();
                muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", object);
            } catch (RegistrationException e) {
                throw new InitialisationException(CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
            }
        }
    }

    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        MuleMessage message = event.getMessage();
        // Starts as the incoming event and is replaced by whatever createResultEvent returns.
        MuleEvent resultEvent = event;
        // Shadows the field: the field keeps the template, and this local holds the resolved SKU.
        // A null template is passed on as a null SKU.
        String merchantSku = null;
        try {
            if (this.merchantSku!= null) {
                merchantSku = transformArgument(evaluateExpressionCandidate(this.merchantSku, message), String.class);
            }
        } catch (TransformerException e) {
            // Resolution errors are tied to the event so error handling can report the failing
            // message.
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            // Any exception thrown by the connector, including unchecked ones, is wrapped together
            // with the connector's description.
            Object result = object.getFulfillmentIdentifierForMsku(merchantSku);
            // A non-null, non-message result overwrites the payload of the current message. A null
            // result yields a new event with NullPayload, so downstream processors do not keep
            // seeing the old payload.
            resultEvent = createResultEvent(event, result);
            return resultEvent;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }
    }

    /**
     * Resolves any template to any target type with the same two steps as process, wrapping
     * failures with the event.
     */
    @SuppressWarnings(value = "unchecked")
    protected<U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type)
        throws MessagingException
    {
        MuleMessage message = event.getMessage();
        try {
            return transformArgument(evaluateExpressionCandidate(template, message), type);
        } catch (TransformerException e) {
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
    }

    /**
     * Walks a template recursively. Arrays, collections and maps are rebuilt from resolved
     * elements, keys and values; strings are evaluated against the message; all other objects pass
     * through untouched. The argument must not be null.
     */
    protected<T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message)
        throws TransformerException
    {
        if (expressionCandidate.getClass().isArray()) {
            Object[] collectionTemplate = (Object[]) expressionCandidate;
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i = 0; (i<collectionTemplate.length); i ++) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            // The result is always an Object[]. A typed array is recreated only when
            // transformArgument is given an array type.
            return ((T) newCollection.toArray());
        } else {
            if (expressionCandidate instanceof Collection) {
                Collection<Object> collectionTemplate = ((Collection<Object> ) expressionCandidate);
                Collection<Object> newCollection = new ArrayList<Object>();
                for (Object object: collectionTemplate) {
                    newCollection.add(evaluateExpressionCandidate(object, message));
                }
                return ((T) newCollection);
            } else {
                if (expressionCandidate instanceof Map) {
                    Map<Object, Object> mapTemplate = ((Map<Object, Object> ) expressionCandidate);
                    // Rebuilt into a HashMap, so the source order is lost, and resolved keys that
                    // are equal keep only the last value put.
                    Map<Object, Object> newMap = new HashMap<Object, Object>();
                    for (Map.Entry<Object, Object> entry : mapTemplate.entrySet()) {
                        newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
                    }
                    return ((T) newMap);
                } else {
                    if (expressionCandidate instanceof String[]) {
                        String[] stringArrayTemplate = ((String[]) expressionCandidate);
                        String[] newArray = new String[(stringArrayTemplate.length)];
                        for (int j = 0; (j<stringArrayTemplate.length); j ++) {
                            newArray[j] = evaluateExpressionCandidate(stringArrayTemplate[j], message);
                        }
                        return ((T) newArray);
                    } else {
                        if (expressionCandidate instanceof String) {
                            String expression = expressionCandidate.toString();
                            T arg;
                            // Strings that start with the prefix and end with the suffix are
                            // evaluated as one expression and can yield any object. Other strings
                            // are parsed as templates, with each embedded expression replaced by
                            // its text.
                            if ((expression.startsWith(patternInfo.getPrefix())&&expression.endsWith(patternInfo.getSuffix()))) {
                                arg = ((T) expressionManager.evaluate(expression, message));
                            } else {
                                arg = ((T) expressionManager.parse(expression, message));
                            }
                            // A resolved message is unwrapped to its payload, so the connector
                            // gets data and not the envelope.
                            if (arg instanceof MuleMessage) {
                                arg = ((T) ((MuleMessage) arg).getPayload());
                            }
                            return arg;
                        } else {
                            return expressionCandidate;
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a resolved value to the target type; null stays null. For an array value and an
     * array class type, each element is converted to its component type. An
     * assignable value is returned as is. Otherwise a registry transformer from the value's class
     * to type is used.
     */
    @SuppressWarnings(value = "unchecked")
    private<U, V> V transformArgument(U arg, Class<V> type)
        throws TransformerException, IllegalAccessException, InstantiationException
    {
        V result;
        if (arg == null) {
            return null;
        }
        // Example: Object[] {"X", "Y"} with String[].class gives a new String[2], each element
        // coerced by a recursive call. A non-array target goes to the assignability check instead.
        if (arg.getClass().isArray() && type.isArray()) {
            Object[] collection = ((Object[]) arg);
            Object newCollection = Array.newInstance(type.getComponentType(), collection.length);
            for (int i = 0; (i<collection.length); i ++) {
                Array.set(newCollection, i, ((V) transformArgument(collection[i], type.getComponentType())));
            }
            return ((V) newCollection);
        } else {
            // A resolved String for String.class is kept as it is. A value such as the Long 7
            // requires the registry to supply a Long-to-String transformer.
            if (type.isAssignableFrom(arg.getClass())) {
                result = (V) arg;
            } else {
                DataType<?> source = DataTypeFactory.create(arg.getClass());
                DataType<?> target = DataTypeFactory.create(type);
                Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
                result = (V) t.transform(arg);
            }
        }
        return result;
    }

    /**
     * Coerces a List element by element into a new ArrayList, keeping order. A non-List argument
     * fails on the cast.
     */
    @SuppressWarnings(value = "unchecked")
    private<U, V> List<V> transformList(U arg, Class<V> generic)
        throws TransformerException, InstantiationException, IllegalAccessException
    {
        List<?> collection = ((List<?> ) arg);
        List<V> newCollection = new ArrayList<V>();
        for (Object object: collection) {
            newCollection.add(transformArgument(object, generic));
        }
        return newCollection;
    }

    /**
     * Keys and values are coerced independently. Keys that become equal after coercion overwrite
     * each other.
     */
    @SuppressWarnings(value = "unchecked")
    private<U, K, V> Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj)
        throws TransformerException, InstantiationException, IllegalAccessException
    {
        Map<?, ?> collection = ((Map<?, ?> ) arg);
        Map<K, V> newCollection = new HashMap<K, V>();
        for (Object key: collection.keySet()) {
            Object object = collection.get(key);
            newCollection.put(transformArgument(key, genericKey), transformArgument(object, genericObj));
        }
        return newCollection;
    }

    /**
     * Three cases: a MuleMessage result becomes the message of a new event derived from the
     * original; any other non-null result replaces the payload of the current message, and that
     * event is returned; null produces a new event with a NullPayload message.
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result)
        throws MuleException
    {
        if (result instanceof MuleMessage) {
            return new DefaultMuleEvent(((MuleMessage) result), event);
        } else {
            if (result!= null) {
                event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));
                return event;
            } else {
                return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
            }
        }
    }

    /**
     * Used in the failure message from process, naming the connector and the operation.
     */
    public String toString() {
        return String.format("GetFulfillmentIdentifierForMskuMessageProcessor [object=%s, methodName=getFulfillmentIdentifierForMsku]", object);
    }

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public void setMerchantSku(Object value) {
        this.merchantSku = value;
    }

    public void setObject(FWSCloudConnector object) {
        this.object = object;
    }

}
