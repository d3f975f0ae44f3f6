/*
 * Mule message processor that calls putInboundShipment on an FWS cloud connector for each event.
 * The six argument templates are kept as raw objects. On every process call each one is resolved
 * against the current message by evaluateExpressionCandidate, then coerced to its parameter type
 * by transformArgument, which uses registry transformers when the type does not already fit. The
 * connector comes from setObject or, during initialise, from the registry, which gets a new one if
 * none is found. setMuleContext must run before initialise, and initialise before process, because
 * both the lookup and the expression manager come from the context.
 */
package org.mule.module.fws.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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
import org.mule.module.fws.api.Address;
import org.mule.module.fws.api.LabelPreference;
import org.mule.transformer.TransformerTemplate;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.transport.NullPayload;
import org.mule.util.TemplateParser;

public class PutInboundShipmentMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware {

    protected final transient Log logger = LogFactory.getLog(getClass());
    protected FWSCloudConnector object;
    /**
     * The six argument templates are typed Object so configuration can supply a literal, an
     * expression string, or a collection, map or array of these; they stay unevaluated and are
     * resolved again for every event.
     */
    protected Object shipmentId;
    protected Object shipmentName;
    protected Object destinationFulfillmentCenter;
    protected Object shipFromAddress;
    protected Object labelPreference;
    protected Object itemQuantities;
    /**
     * Only its prefix and suffix are read, to tell a string that is one whole expression from a
     * template with expressions inside it.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    /**
     * Filled in by initialise; evaluating any string template before that fails because this is
     * still null.
     */
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    public void initialise()
        throws InitialisationException
    {
        // A connector given through setObject wins, and the registry is not consulted.
        if (object == null) {
            lookupObjectInstance();
        }
        // muleContext must already be set here, which is why setMuleContext has to run before
        // initialise.
        expressionManager = muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance()
        throws InitialisationException
    {
        try {
            object = muleContext.getRegistry().lookupObject(FWSCloudConnector.class);
        } catch (RegistrationException e) {
            // A RegistrationException from the lookup by class is reported as several connectors
            // being registered, and the message asks the user to configure one explicitly.
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FWSCloudConnector.class)), this);
        }
        if (object == null) {
            try {
                object = new FWSCloudConnector();
                // The new connector is stored under its class name so a later lookup by class in
                // the same context can find it rather than build another.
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
        // Each argument defaults to null and stays null when its template was never set, so the
        // connector gets null for every unconfigured parameter.
        String shipmentId = null;
        String shipmentName = null;
        String destinationFulfillmentCenter = null;
        Address shipFromAddress = null;
        LabelPreference labelPreference = null;
        Object itemQuantities = null;
        try {
            if (this.shipmentId!= null) {
                // Each template is resolved against the message and then coerced to the
                // connector's parameter type; the null checks matter because
                // evaluateExpressionCandidate reads the class of its input.
                shipmentId = transformArgument(evaluateExpressionCandidate(this.shipmentId, message), String.class);
            }
            if (this.shipmentName!= null) {
                shipmentName = transformArgument(evaluateExpressionCandidate(this.shipmentName, message), String.class);
            }
            if (this.destinationFulfillmentCenter!= null) {
                destinationFulfillmentCenter = transformArgument(evaluateExpressionCandidate(this.destinationFulfillmentCenter, message), String.class);
            }
            if (this.shipFromAddress!= null) {
                shipFromAddress = transformArgument(evaluateExpressionCandidate(this.shipFromAddress, message), Address.class);
            }
            if (this.labelPreference!= null) {
                labelPreference = transformArgument(evaluateExpressionCandidate(this.labelPreference, message), LabelPreference.class);
            }
            if (this.itemQuantities!= null) {
                // Object.class fits any value, so itemQuantities is passed on exactly as
                // evaluated, for example as the ArrayList or HashMap rebuilt from a collection or
                // map template.
                itemQuantities = transformArgument(evaluateExpressionCandidate(this.itemQuantities, message), Object.class);
            }
        } catch (TransformerException e) {
            // The three checked exceptions that transformArgument can throw are all rethrown as a
            // MessagingException carrying the event.
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            object.putInboundShipment(shipmentId, shipmentName, destinationFulfillmentCenter, shipFromAddress, labelPreference, itemQuantities);
        } catch (Exception e) {
            // Any failure inside the connector call is wrapped with a failed-to-invoke message
            // naming the connector.
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }
        // The same event comes back untouched; nothing from the call is written to the message.
        return event;
    }

    /**
     * Resolves and coerces one template in a single step, with the same exception wrapping as
     * process; the template must be non-null.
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
     * Recursively resolves a template: containers are rebuilt with every element, key and value
     * resolved, strings are run through the expression manager, and any other object is returned
     * as is. The template must not be null.
     */
    protected<T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message)
        throws TransformerException
    {
        // An object array is rebuilt as a new Object[] holding the resolved elements.
        if (expressionCandidate.getClass().isArray()) {
            Object[] collectionTemplate =((Object[])(expressionCandidate));
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i = 0; (i<collectionTemplate.length); i ++ ) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            return ((T) newCollection.toArray());
        } else {
            // Any collection, a set included, comes back as an ArrayList in iteration order.
            if (expressionCandidate instanceof Collection) {
                Collection<Object> collectionTemplate =((Collection<Object>)(expressionCandidate));
                Collection<Object> newCollection = new ArrayList<Object>();
                Iterator<Object> iter = collectionTemplate.iterator();
                while (iter.hasNext()) {
                    newCollection.add(evaluateExpressionCandidate(iter.next(), message));
                }
                return ((T) newCollection);
            } else {
                if (expressionCandidate instanceof Map) {
                    Map<Object, Object> mapTemplate =((Map<Object, Object>)(expressionCandidate));
                    Map<Object, Object> newMap = new HashMap<Object, Object>();
                    // Keys are resolved too; if two keys resolve to equal values only the later
                    // entry survives, and the HashMap keeps no order.
                    for (Map.Entry<Object, Object> entry: mapTemplate.entrySet()) {
                        newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
                    }
                    return ((T) newMap);
                } else {
                    if (expressionCandidate instanceof String[]) {
                        String[] stringArrayTemplate =((String[])(expressionCandidate));
                        Object[] newArray = new String[stringArrayTemplate.length];
                        for (int j = 0; (j<stringArrayTemplate.length); j ++ ) {
                            newArray[j] = evaluateExpressionCandidate(stringArrayTemplate[j], message);
                        }
                        return ((T) newArray);
                    } else {
                        if (expressionCandidate instanceof String) {
                            String expression =((String)(expressionCandidate));
                            Object arg;
                            // With the Mule-style delimiters, a string such as '#[expr]' is
                            // evaluated whole and may yield any object, while 'ID-#[expr]' only
                            // has its embedded expression replaced and yields a string.
                            if ((expression.startsWith(patternInfo.getPrefix())&&expression.endsWith(patternInfo.getSuffix()))) {
                                arg = expressionManager.evaluate(expression, message);
                            } else {
                                arg = expressionManager.parse(expression, message);
                            }
                            // When an expression yields a whole message, its payload is used as
                            // the argument.
                            if (arg instanceof MuleMessage) {
                                arg = ((MuleMessage)(arg)).getPayload();
                            }
                            return ((T) arg);
                        } else {
                            return expressionCandidate;
                        }
                    }
                }
            }
        }
    }

    private <U, V> V transformArgument(U arg, Class<V> type)
        throws TransformerException, IllegalAccessException, InstantiationException
    {
        // Null stays null. For an array value and an array class type, each element is converted
        // to the component type.
        if (arg == null) {
            return null;
        }
        if (arg.getClass().isArray() && type.isArray()) {
            Object[] collection =((Object[])(arg));
            Object newCollection = java.lang.reflect.Array.newInstance(type.getComponentType(), collection.length);
            for (int i = 0; (i<collection.length); i ++ ) {
                java.lang.reflect.Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            return ((V) newCollection);
        } else {
            // For example, a Long resolved for shipmentId is not an instance of String, so the
            // registry is asked for a transformer from the Long data type to the String data type,
            // and its output is returned.
            if (!type.isAssignableFrom(arg.getClass())) {
                DataType<?> source = DataTypeFactory.create(arg.getClass());
                DataType<?> target = DataTypeFactory.create(type);
                Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
                return ((V) t.transform(arg));
            } else {
                return ((V) arg);
            }
        }
    }

    /**
     * Casts the value to a List and converts each element to the given class, returning a new
     * ArrayList; null elements stay null.
     */
    private<U, V> List<V> transformList(U arg, Class<V> generic)
        throws TransformerException, InstantiationException, IllegalAccessException
    {
        List<?> collection =((List<?>)(arg));
        List<V> newCollection = new ArrayList<V>();
        Iterator<?> iter = collection.iterator();
        while (iter.hasNext()) {
            newCollection.add(transformArgument(iter.next(), generic));
        }
        return newCollection;
    }

    /**
     * Casts the value to a Map and converts every key and value to the given classes into a new
     * HashMap; keys that convert to equal values collapse to the last one written.
     */
    private<U, K, V> Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj)
        throws TransformerException, InstantiationException, IllegalAccessException
    {
        Map<?, ?> collection =((Map<?, ?>)(arg));
        Map<K, V> newCollection = new HashMap<K, V>();
        Iterator<?> iter = collection.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object obj = collection.get(key);
            newCollection.put(transformArgument(key, genericKey), transformArgument(obj, genericObj));
        }
        return newCollection;
    }

    /**
     * Builds an outgoing event from a result: a message result gets its own event, a non-null
     * object overwrites the current message's payload in place and the same event is returned, and
     * null becomes a new message with a NullPayload.
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result)
        throws MuleException
    {
        if (result instanceof MuleMessage) {
            return new DefaultMuleEvent(((MuleMessage)(result)), event);
        } else {
            if (result!= null) {
                event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));
                return event;
            } else {
                return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("PutInboundShipmentMessageProcessor [object=%s, methodName=putInboundShipment]", object);
    }

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public void setShipmentId(Object value) {
        this.shipmentId = value;
    }

    public void setShipmentName(Object value) {
        this.shipmentName = value;
    }

    public void setDestinationFulfillmentCenter(Object value) {
        this.destinationFulfillmentCenter = value;
    }

    public void setShipFromAddress(Object value) {
        this.shipFromAddress = value;
    }

    public void setLabelPreference(Object value) {
        this.labelPreference = value;
    }

    public void setItemQuantities(Object value) {
        this.itemQuantities = value;
    }

    /**
     * Setting a connector here before initialise skips the registry lookup entirely.
     */
    public void setObject(FWSCloudConnector object) {
        this.object = object;
    }

}
