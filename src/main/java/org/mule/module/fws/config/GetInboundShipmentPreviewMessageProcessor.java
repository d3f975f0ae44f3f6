/*
 * Builds a preview of an inbound shipment through the FWS cloud connector, using three configured
 * arguments resolved against each Mule event. process evaluates the items, address and label
 * preference templates in that order against the current message. Each is converted to the type
 * the connector expects, and the three are passed to getInboundShipmentPreview. createResultEvent
 * then turns the return value into the outgoing event. initialise must follow setMuleContext,
 * since it resolves the connector and the expression manager from that context. Failures during
 * resolution or invocation reach the caller as MessagingException bound to the event.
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
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.RegistrationException;
import org.mule.config.i18n.CoreMessages;
import org.mule.module.fws.api.Address;
import org.mule.module.fws.api.LabelPreference;
import org.mule.transformer.types.DataTypeFactory;

/**
 * MessageProcessor executes getInboundShipmentPreview() on Object
 * <p>
 * Generate a preview of the details for an Inbound Shipment
 * 
 */
public class GetInboundShipmentPreviewMessageProcessor
    implements org.mule.api.processor.MessageProcessor, Initialisable, MuleContextAware
{

    protected final transient Log logger = LogFactory.getLog(getClass());
    /**
     * Connector that receives the preview call. If it is not injected through setObject, it is
     * found in, or created and registered into, the registry during initialise.
     */
    protected org.mule.module.fws.FWSCloudConnector object;
    /**
     * Items template, kept unevaluated. It may be a literal, an expression string, or a nested
     * array, collection or map of them.
     */
    protected Object items;
    /**
     * Address template, resolved per event and converted to Address.
     */
    protected Object address;
    /**
     * Label preference template, resolved per event and converted to LabelPreference.
     */
    protected Object labelPreference;
    /**
     * Mule-style expression delimiters. A string wrapped in them is evaluated whole instead of
     * being parsed as a template.
     */
    protected org.mule.util.TemplateParser.PatternInfo patternInfo = org.mule.util.TemplateParser.createMuleStyleParser().getStyle();
    protected org.mule.api.expression.ExpressionManager expressionManager;
    protected MuleContext muleContext;

    public void initialise()
        throws InitialisationException
    {
        if (object == null) {
            lookupObjectInstance();
        }
        // Fetched only after the connector is settled. process relies on it being set, so
        // initialise must run before the first event.
        this.expressionManager = muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance()
        throws InitialisationException
    {
        // Failure of the lookup by type is surfaced as an ambiguous configuration asking for a
        // specific connector instance.
        try {
            object = muleContext.getRegistry().lookupObject(org.mule.module.fws.FWSCloudConnector.class);
        } catch (RegistrationException e) {
            throw new InitialisationException(org.mule.config.i18n.CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", org.mule.module.fws.FWSCloudConnector.class)), this);
        }
        // With nothing registered, a default connector is built and registered under the class
        // name so a later lookup by type in this context can return it.
        if (object == null) {
            try {
                object = new org.mule.module.fws.FWSCloudConnector();
                muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", object);
            } catch (RegistrationException e) {
                throw new InitialisationException(org.mule.config.i18n.CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
            }
        }
    }

    public org.mule.api.MuleEvent process(org.mule.api.MuleEvent event)
        throws org.mule.api.MuleException
    {
        org.mule.api.MuleMessage message = event.getMessage();
        org.mule.api.MuleEvent resultEvent = event;
        // Unconfigured arguments stay null here and are passed to the connector as null.
        Object items = null;
        Address address = null;
        LabelPreference labelPreference = null;
        try {
            if (this.items!= null) {
                // The target type is Object, which is assignable from anything. Whatever the
                // evaluation yields, including a list or map built from a template, reaches the
                // connector without a transformer.
                items = transformArgument(evaluateExpressionCandidate(this.items, message), Object.class);
            }
            if (this.address!= null) {
                // A value that is not already an Address, for example a map produced by an
                // expression, needs a registered transformer from its type to Address.
                address = transformArgument(evaluateExpressionCandidate(this.address, message), Address.class);
            }
            if (this.labelPreference!= null) {
                // Evaluated last. An exception in an earlier argument stops processing before this
                // one is resolved.
                labelPreference = transformArgument(evaluateExpressionCandidate(this.labelPreference, message), LabelPreference.class);
            }
        } catch (org.mule.api.transformer.TransformerException e) {
            throw new org.mule.api.MessagingException(event, e);
        } catch (java.lang.IllegalAccessException e) {
            throw new org.mule.api.MessagingException(event, e);
        } catch (java.lang.InstantiationException e) {
            throw new org.mule.api.MessagingException(event, e);
        }
        // One handler covers both the connector call and result handling. Either failure is
        // reported as a failure to invoke the connector.
        try {
            Object result = object.getInboundShipmentPreview(items, address, labelPreference);
            resultEvent = createResultEvent(event,result);
            return resultEvent;
        } catch (Exception e) {
            throw new org.mule.api.MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }
    }

    /**
     * Resolves one template against the event's message and converts it to the requested type,
     * wrapping the checked failures in a MessagingException.
     */
    protected<U, V >V evaluateArgument(org.mule.api.MuleEvent event, U template, Class<V> type)
        throws MessagingException
    {
        org.mule.api.MuleMessage message = event.getMessage();
        try {
            return transformArgument(evaluateExpressionCandidate(template, message), type);
        } catch (org.mule.api.transformer.TransformerException e) {
            throw new org.mule.api.MessagingException(event, e);
        } catch (java.lang.IllegalAccessException e) {
            throw new org.mule.api.MessagingException(event, e);
        } catch (java.lang.InstantiationException e) {
            throw new org.mule.api.MessagingException(event, e);
        }
    }

    /**
     * Walks the template recursively, replacing strings with their evaluated values and returning
     * new containers. Non-string leaves are returned as they are. The top-level candidate must be
     * non-null; process checks each field before calling.
     */
    protected<T >T evaluateExpressionCandidate(T expressionCandidate, org.mule.api.MuleMessage message)
        throws org.mule.api.transformer.TransformerException
    {
        // The rebuilt array is a plain Object[]. For example, a two-element template becomes an
        // Object[2] of evaluated values.
        if (expressionCandidate.getClass().isArray()) {
            Object[] collectionTemplate = ((Object[]) expressionCandidate);
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i = 0; (i<collectionTemplate.length); i ++) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            return ((T) newCollection.toArray());
        }
        // Any collection, including a set, is rebuilt as an ArrayList in iteration order.
        if (expressionCandidate instanceof Collection) {
            Collection<Object> collectionTemplate = ((Collection) expressionCandidate);
            Collection<Object> newCollection = new ArrayList<Object>();
            for (Object object: collectionTemplate) {
                newCollection.add(evaluateExpressionCandidate(object, message));
            }
            return ((T) newCollection);
        }
        // Both keys and values are evaluated. If two keys evaluate to equal values, only one entry
        // remains in the resulting HashMap.
        if (expressionCandidate instanceof Map) {
            Map<Object, Object> mapTemplate = ((Map) expressionCandidate);
            Map<Object, Object> newMap = new HashMap<Object, Object>();
            for (Map.Entry<Object, Object> entry: mapTemplate.entrySet()) {
                newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
            }
            return ((T) newMap);
        }
        if (expressionCandidate instanceof String[]) {
            String[] stringArrayTemplate = ((String[]) expressionCandidate);
            Object[] newArray = new String[stringArrayTemplate.length];
            for (int j = 0; (j<stringArrayTemplate.length); j ++) {
                newArray[j] = evaluateExpressionCandidate(stringArrayTemplate[j], message);
            }
            return ((T) newArray);
        }
        if (expressionCandidate instanceof String) {
            String expression = ((String) expressionCandidate);
            T arg;
            // A string that starts with the prefix and ends with the suffix is one expression
            // whose result keeps its type. Other strings are parsed into text with embedded
            // expressions substituted.
            if ((expression.startsWith(patternInfo.getPrefix())&&expression.endsWith(patternInfo.getSuffix()))) {
                arg = ((T) expressionManager.evaluate(expression, message));
            } else {
                arg = ((T) expressionManager.parse(expression, message));
            }
            // An expression that returns a whole message contributes only its payload.
            if (arg instanceof org.mule.api.MuleMessage) {
                arg = ((T)((org.mule.api.MuleMessage) arg).getPayload());
            }
            return arg;
        }
        return expressionCandidate;
    }

    private<U, V >V transformArgument(U arg, Class<V> type)
        throws org.mule.api.transformer.TransformerException, java.lang.IllegalAccessException, java.lang.InstantiationException
    {
        // Null stays null. Arrays for an array target are converted element by element into a new
        // array of the target's component type.
        // For example, a two-element array with target String[] yields a new String[2].
        if (arg == null) {
            return null;
        }
        if (arg.getClass().isArray() && type.isArray()) {
            Object[] collection = ((Object[]) arg);
            Object newCollection = Array.newInstance(type.getComponentType() , collection.length);
            for (int i = 0; (i<collection.length); i ++) {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            return ((V) newCollection);
        }
        // Values already of the target type pass unchanged. Others are converted by the
        // transformer the registry returns for the source and target data types.
        if (!type.isAssignableFrom(arg.getClass())) {
            org.mule.api.transformer.DataType<?> source = DataTypeFactory.create(arg.getClass());
            org.mule.api.transformer.DataType<?> target = DataTypeFactory.create(type);
            org.mule.api.transformer.Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
            return ((V) t.transform(arg));
        } else {
            return ((V) arg);
        }
    }

    private<U, V >List<V> transformList(U arg, Class<V> generic)
        throws org.mule.api.transformer.TransformerException, java.lang.InstantiationException, java.lang.IllegalAccessException
    {
        List<?> collection = ((List) arg);
        List<V> newCollection = new ArrayList<V>();
        for (Object object: collection) {
            newCollection.add(transformArgument(object, generic));
        }
        return newCollection;
    }

    private<U, K, V >Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj)
        throws org.mule.api.transformer.TransformerException, java.lang.InstantiationException, java.lang.IllegalAccessException
    {
        Map<?, ?> collection = ((Map) arg);
        Map<K, V> newCollection = new HashMap<K, V>();
        for (Object key: collection.keySet()) {
            Object object = collection.get(key);
            newCollection.put(transformArgument(key, genericKey), transformArgument(object, genericObj));
        }
        return newCollection;
    }

    /**
     * A returned MuleMessage becomes the message of a new event derived from the incoming one. Any
     * other non-null result replaces the payload of the incoming message. Null is represented by a
     * new message holding NullPayload.
     */
    protected org.mule.api.MuleEvent createResultEvent(org.mule.api.MuleEvent event, Object result)
        throws org.mule.api.MuleException
    {
        if (result instanceof org.mule.api.MuleMessage) {
            return new org.mule.DefaultMuleEvent(((org.mule.api.MuleMessage) result), event);
        } else {
            if (result != null) {
                // the result is not null so apply transformers to the payload
                event.getMessage().applyTransformers(event, Collections.singletonList(new org.mule.transformer.TransformerTemplate(new org.mule.transformer.TransformerTemplate.OverwitePayloadCallback(result))));
                return event;
            } else {
                // the payload of the message cannot be set to null so create a new message here.
                return new org.mule.DefaultMuleEvent(new org.mule.DefaultMuleMessage(org.mule.transport.NullPayload.getInstance(), event.getMuleContext()), event);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("GetInboundShipmentPreviewMessageProcessor [object=%s, methodName=getInboundShipmentPreview]", object);
    }

    /**
     * Injected before initialise. The registry and expression manager are both reached through
     * this context.
     */
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    /**
     * Stored as given. A null value means the connector receives null items.
     */
    public void setItems(Object value) {
        this.items = value;
    }

    /**
     * Stored unevaluated and resolved to an Address on each event.
     */
    public void setAddress(Object value) {
        this.address = value;
    }

    /**
     * Stored unevaluated and resolved to a LabelPreference on each event.
     */
    public void setLabelPreference(Object value) {
        this.labelPreference = value;
    }

    /**
     * A connector supplied here makes initialise skip the registry lookup and creation.
     */
    public void setObject(org.mule.module.fws.FWSCloudConnector object) {
        this.object = object;
    }

}
