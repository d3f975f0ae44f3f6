/*
 * Adapts the connector's putInboundShipmentItems call, which takes a shipment id and item
 * quantities, to a Mule message processor. setMuleContext and the setters must run before
 * initialise. initialise picks the connector (a configured one, else one from the registry, else a
 * newly registered default) and caches the expression manager that process depends on. For each
 * event, process resolves each configured argument against the current message, converts it,
 * invokes the connector and hands the same event on. Item quantities are converted to Object, so
 * whatever the template resolves to, including a map or list, reaches the connector as resolved.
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

public class PutInboundShipmentItemsMessageProcessor
    implements MessageProcessor, Initialisable, MuleContextAware
{

    protected final transient Log logger = LogFactory.getLog(getClass());
    protected org.mule.module.fws.FWSCloudConnector object;
    /**
     * Shipment id template: a literal or an expression string resolved for each event; null leaves
     * the argument null.
     */
    protected Object shipmentId;
    /**
     * Item quantities template; it may be a collection or map whose members are themselves
     * expressions, each resolved for each event.
     */
    protected Object itemQuantities;
    /**
     * Mule-style expression delimiters, compared against whole strings in
     * evaluateExpressionCandidate.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    public void initialise()
        throws InitialisationException
    {
        // The registry is consulted only if no connector was set through setObject.
        if (object == null) {
            lookupObjectInstance();
        }
        // Requires setMuleContext first; without the manager, resolving any string argument in
        // process fails.
        this.expressionManager = muleContext.getExpressionManager();
    }

    /**
     * Does a typed registry lookup first; if it finds nothing, a new connector is created and
     * registered under its class name, so later typed lookups get that same instance.
     */
    protected void lookupObjectInstance()
        throws InitialisationException
    {
        try {
            object = muleContext.getRegistry().lookupObject(org.mule.module.fws.FWSCloudConnector.class);
        } catch (RegistrationException e) {
            // Lookup errors become an initialisation failure telling the user to configure a
            // specific instance.
            throw new InitialisationException(org.mule.config.i18n.CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", new Object[] {
                FWSCloudConnector.class
            })), this);
        }
        if (object == null) {
            try {
                object = new FWSCloudConnector();
                muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", object);
            } catch (RegistrationException e) {
                throw new InitialisationException(org.mule.config.i18n.CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
            }
        }
    }

    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        MuleMessage message = event.getMessage();
        String shipmentIdValue = null;
        // Kept as Object, so the connector receives the resolved structure without a typed
        // conversion.
        Object itemQuantitiesValue = null;
        try {
            if (shipmentId!= null) {
                shipmentIdValue = transformArgument(evaluateExpressionCandidate(shipmentId, message), String.class);
            }
            if (itemQuantities!= null) {
                // Object.class is assignable from every class, so transformArgument returns the
                // resolved value untouched and no transformer is looked up; e.g. a map of item
                // expressions arrives as a HashMap of their values.
                itemQuantitiesValue = transformArgument(evaluateExpressionCandidate(itemQuantities, message), Object.class);
            }
        } catch (TransformerException e) {
            // Conversion errors are carried, together with the event, in a MessagingException.
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            this.object.putInboundShipmentItems(shipmentIdValue, itemQuantitiesValue);
            // The message passes on unchanged; the outcome of the connector call is not stored in
            // it.
            return event;
        } catch (Exception e) {
            // Every exception from the connector is wrapped with a failed-to-invoke message naming
            // the connector.
            throw new MessagingException(org.mule.config.i18n.CoreMessages.failedToInvoke(object.toString()), event, e);
        }
    }

    /**
     * Resolves and converts one arbitrary template against the event's message, turning the
     * conversion exceptions into MessagingException.
     */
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
     * Walks the template recursively: arrays, collections and maps are copied with every member
     * resolved, strings are run through the expression manager, and other values pass through.
     * Null must not reach it, since the first step calls getClass.
     */
    protected<T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message)
        throws TransformerException
    {
        if (expressionCandidate.getClass().isArray()) {
            Object[] collectionTemplate = ((Object[]) expressionCandidate);
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i = 0; (i<collectionTemplate.length); i ++) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            // The rebuilt array is always an Object[], not an array of the input's component type.
            expressionCandidate = ((T) newCollection.toArray());
        } else {
            if (expressionCandidate instanceof Collection) {
                Collection<Object> collectionTemplate = ((Collection) expressionCandidate);
                Collection<Object> newCollection = new ArrayList<Object>();
                for (Object object: collectionTemplate) {
                    newCollection.add(evaluateExpressionCandidate(object, message));
                }
                expressionCandidate = ((T) newCollection);
            } else {
                if (expressionCandidate instanceof Map) {
                    Map<Object, Object> mapTemplate = ((Map) expressionCandidate);
                    Map<Object, Object> newMap = new HashMap<Object, Object>();
                    for (Map.Entry<Object, Object> entry: mapTemplate.entrySet()) {
                        // Map keys and values are both resolved; keys that resolve to the same
                        // value keep only the last one written.
                        newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
                    }
                    expressionCandidate = ((T) newMap);
                } else {
                    if (expressionCandidate instanceof String[]) {
                        String[] stringArrayTemplate = ((String[]) expressionCandidate);
                        Object[] newArray = new String[(stringArrayTemplate.length)];
                        for (int j = 0; (j<stringArrayTemplate.length); j ++) {
                            newArray[j] = evaluateExpressionCandidate(stringArrayTemplate[j], message);
                        }
                        expressionCandidate = ((T) newArray);
                    } else {
                        if (expressionCandidate instanceof String) {
                            String expression = ((String) expressionCandidate);
                            // A fully delimited string is evaluated and can produce any object; a
                            // string with text around or between expressions is parsed into a new
                            // string with each expression replaced by its value.
                            if ((expression.startsWith(patternInfo.getPrefix())&&expression.endsWith(patternInfo.getSuffix()))) {
                                expressionCandidate = ((T) expressionManager.evaluate(expression, message));
                            } else {
                                expressionCandidate = ((T) expressionManager.parse(expression, message));
                            }
                            // A MuleMessage result is unwrapped so the argument is the payload
                            // itself.
                            if (expressionCandidate instanceof MuleMessage) {
                                expressionCandidate = ((T)((MuleMessage) expressionCandidate).getPayload());
                            }
                        }
                    }
                }
            }
        }
        return expressionCandidate;
    }

    /**
     * An assignable value is returned as is. Otherwise a registry transformer is used, chosen by
     * the value's runtime class and the target type. Null stays null. Arrays for an array target
     * are converted element by element into the target's component type.
     */
    @SuppressWarnings("unchecked")
    private<U, V> V transformArgument(U arg, Class<V> type)
        throws TransformerException, IllegalAccessException, InstantiationException
    {
        if (arg == null) {
            return null;
        }
        // Element-wise conversion applies only when the value and the target are both arrays.
        if (arg.getClass().isArray() && type.isArray()) {
            Object[] collection = ((Object[]) arg);
            Object newCollection = Array.newInstance(type.getComponentType(),(collection.length));
            for (int i = 0; (i<collection.length); i ++) {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            arg = ((U) newCollection);
        } else {
            // Compatible types skip the registry; otherwise the transformer is chosen by the
            // value's runtime class and the target class.
            if (!type.isAssignableFrom(arg.getClass())) {
                DataType<?> source = DataTypeFactory.create(arg.getClass());
                DataType<?> target = DataTypeFactory.create(type);
                Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
                arg = ((U) t.transform(arg));
            }
        }
        return ((V) arg);
    }

    /**
     * Builds a new ArrayList by converting each element of the given List to the element type.
     */
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    private<U, V> List<V> transformList(U arg, Class<V> generic)
        throws TransformerException, InstantiationException, IllegalAccessException
    {
        List<?> collection = ((List) arg);
        List<V> newCollection = new ArrayList<V>();
        for (Object object: collection) {
            newCollection.add(transformArgument(object, generic));
        }
        return newCollection;
    }

    /**
     * Builds a new HashMap with each key and value converted separately; converted keys that are
     * equal overwrite each other.
     */
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    private<U, K, V> Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj)
        throws TransformerException, InstantiationException, IllegalAccessException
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
     * Turns a result into the next event. A message replaces the event's message, another non-null
     * value overwrites the payload in place and keeps the event, and null gives a new event
     * holding NullPayload.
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

    public String toString() {
        return String.format("PutInboundShipmentItemsMessageProcessor [object=%s, methodName=putInboundShipmentItems]", object);
    }

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public void setShipmentId(Object value) {
        this.shipmentId = value;
    }

    public void setItemQuantities(Object value) {
        this.itemQuantities = value;
    }

    /**
     * Pins the connector; setting it before initialise bypasses the registry.
     */
    public void setObject(org.mule.module.fws.FWSCloudConnector object) {
        this.object = object;
    }

}
