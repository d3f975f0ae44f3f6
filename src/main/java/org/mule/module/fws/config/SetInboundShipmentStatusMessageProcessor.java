/*
 * Mule message processor that updates an inbound shipment's status by calling
 * setInboundShipmentStatus on an FWS cloud connector for every event. The two argument templates,
 * the shipment id and the status, are held raw. On each process call they are resolved against the
 * current message and then coerced to String and ShipmentStatus. The connector is either injected
 * or found in the registry during initialise, and one is created and registered when none exists.
 * The context must be set before initialise, and initialise must finish before process.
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
import org.mule.module.fws.api.ShipmentStatus;
import org.mule.transformer.TransformerTemplate;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.transport.NullPayload;
import org.mule.util.TemplateParser;

public class SetInboundShipmentStatusMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware {

    protected final transient Log logger = LogFactory.getLog(getClass());
    /**
     * Set by setObject or by lookupObjectInstance; process assumes it is non-null.
     */
    protected FWSCloudConnector object;
    /**
     * Raw templates for the two arguments: a literal, an expression string, or a container of
     * them, resolved afresh for each message.
     */
    protected Object shipmentId;
    protected Object shipmentStatus;
    /**
     * Supplies the Mule-style expression prefix and suffix that decide how a string template is
     * evaluated.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    /**
     * Null until initialise runs, so strings cannot be evaluated before then.
     */
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    public void initialise()
        throws InitialisationException
    {
        // An injected connector is kept; the registry is searched only when none was set.
        if (object == null) {
            lookupObjectInstance();
        }
        // Reads from muleContext, so setMuleContext must already have been called.
        expressionManager = muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance()
        throws InitialisationException
    {
        try {
            object = muleContext.getRegistry().lookupObject(FWSCloudConnector.class);
        } catch (RegistrationException e) {
            // The lookup's RegistrationException is turned into an initialisation failure that
            // tells the user to configure one specific connector.
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FWSCloudConnector.class)), this);
        }
        if (object == null) {
            try {
                object = new FWSCloudConnector();
                // Registering under the class name lets a later lookup by class in this context
                // find the created connector instead of creating a second one.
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
        // Both arguments start null and remain so if their template is unset; the connector then
        // receives null for that parameter.
        String shipmentId = null;
        ShipmentStatus shipmentStatus = null;
        try {
            if (this.shipmentId!= null) {
                shipmentId = transformArgument(evaluateExpressionCandidate(this.shipmentId, message), String.class);
            }
            if (this.shipmentStatus!= null) {
                // If the status template resolves to a String, that is not assignable to
                // ShipmentStatus, so transformArgument looks up a registry transformer from String
                // to ShipmentStatus; a ShipmentStatus value passes straight through.
                shipmentStatus = transformArgument(evaluateExpressionCandidate(this.shipmentStatus, message), ShipmentStatus.class);
            }
        } catch (TransformerException e) {
            // Conversion failures of all three checked kinds surface as a MessagingException tied
            // to this event.
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            object.setInboundShipmentStatus(shipmentId, shipmentStatus);
        } catch (Exception e) {
            // Anything the connector throws is wrapped, with the connector's toString in the
            // failed-to-invoke message.
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }
        // The event is returned as it came in; the call's outcome is not added to the message.
        return event;
    }

    /**
     * Convenience for resolving and converting one non-null template with the same error wrapping
     * that process uses.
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
     * Walks a template recursively: arrays, collections and maps are copied with each part
     * resolved, strings go to the expression manager, and other objects come back unchanged. A
     * null template fails on its getClass call.
     */
    protected<T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message)
        throws TransformerException
    {
        if (expressionCandidate.getClass().isArray()) {
            Object[] collectionTemplate =((Object[])(expressionCandidate));
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i = 0; (i<collectionTemplate.length); i ++ ) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            // The copy is a plain Object[] built from the resolved elements.
            return ((T) newCollection.toArray());
        } else {
            if (expressionCandidate instanceof Collection) {
                Collection<Object> collectionTemplate =((Collection<Object>)(expressionCandidate));
                Collection<Object> newCollection = new ArrayList<Object>();
                Iterator<Object> iter = collectionTemplate.iterator();
                while (iter.hasNext()) {
                    newCollection.add(evaluateExpressionCandidate(iter.next(), message));
                }
                // Whatever collection type came in, an ArrayList is returned.
                return ((T) newCollection);
            } else {
                if (expressionCandidate instanceof Map) {
                    Map<Object, Object> mapTemplate =((Map<Object, Object>)(expressionCandidate));
                    Map<Object, Object> newMap = new HashMap<Object, Object>();
                    for (Map.Entry<Object, Object> entry: mapTemplate.entrySet()) {
                        // Keys are resolved as well, so entries whose keys resolve to the same
                        // value overwrite one another.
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
                            // A string wrapped entirely in the delimiters, like '#[expr]', is one
                            // expression and may return any object; otherwise, as with
                            // 'S-#[expr]', embedded expressions are substituted and the result is
                            // a string.
                            if ((expression.startsWith(patternInfo.getPrefix())&&expression.endsWith(patternInfo.getSuffix()))) {
                                arg = expressionManager.evaluate(expression, message);
                            } else {
                                arg = expressionManager.parse(expression, message);
                            }
                            // A resolved message is replaced by its payload.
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

    /**
     * Returns the value unchanged when it already fits the type. Otherwise it is converted through
     * the registry's transformer for its runtime class. Null stays null. Arrays are converted
     * element by element for an array type.
     */
    private <U, V> V transformArgument(U arg, Class<V> type)
        throws TransformerException, IllegalAccessException, InstantiationException
    {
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
            // For example, a Long resolved for shipmentId is not a String, so a Long-to-String
            // transformer is fetched from the registry and applied.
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
     * Converts each element of a List to the given class into a new ArrayList, keeping nulls as
     * nulls.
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
     * Converts each key and value of a Map into a new HashMap; keys that convert to equal values
     * keep only the last value written.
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
     * A MuleMessage result becomes a new event around it; any other non-null result overwrites the
     * current payload and returns the same event; null yields a new event whose message holds
     * NullPayload.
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
        return String.format("SetInboundShipmentStatusMessageProcessor [object=%s, methodName=setInboundShipmentStatus]", object);
    }

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public void setShipmentId(Object value) {
        this.shipmentId = value;
    }

    public void setShipmentStatus(Object value) {
        this.shipmentStatus = value;
    }

    /**
     * Injecting the connector here makes initialise skip the registry.
     */
    public void setObject(FWSCloudConnector object) {
        this.object = object;
    }

}
