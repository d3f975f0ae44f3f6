/*
 * Exposes the connector's listInboundShipmentItems operation, which takes one shipment id, as a
 * Mule message processor. Initialisation first needs the Mule context; it then caches the
 * expression manager and, unless a connector was injected, takes one from the registry or
 * registers a new one. Each call to process resolves the configured shipment id against the
 * current message and converts it to a String. It then invokes the connector and passes the return
 * value to createResultEvent, which builds the event that continues down the flow.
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
import org.mule.util.TemplateParser;

public class ListInboundShipmentItemsMessageProcessor implements MessageProcessor,
        Initialisable, MuleContextAware {

    protected final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Shared by every process call and filled at initialise when not injected.
     */
    protected FWSCloudConnector object;
    /**
     * Holds the configured literal or expression; while null, the connector is called with a null
     * id.
     */
    protected Object shipmentId;
    /**
     * Supplies the delimiters that mark a whole-string expression in evaluateExpressionCandidate.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.
            createMuleStyleParser().getStyle();
    /**
     * Copied from the context in initialise and null until then.
     */
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    /**
     * setMuleContext has to run first, because this method dereferences muleContext in every case.
     */
    public void initialise() throws InitialisationException {
        if (object == null) {
            lookupObjectInstance();
        }
        this.expressionManager = muleContext.getExpressionManager();
    }

    /**
     * The connector is found by type rather than by name, so a RegistrationException is taken to
     * mean several candidates; finding none creates a default instance and registers it under the
     * class name.
     */
    protected void lookupObjectInstance() throws InitialisationException {
        try {
            object = muleContext.getRegistry().lookupObject(
                    org.mule.module.fws.FWSCloudConnector.class);
        } catch (RegistrationException e) {
            throw new InitialisationException(CoreMessages.initialisationFailure(
                    String.format(
                            "Multiple instances of '%s' were found in the registry so you need to configure a specific instance",
                            FWSCloudConnector.class)),
                    this);
        }
        if (object == null) {
            try {
                object = new FWSCloudConnector();
                muleContext.getRegistry().
                        registerObject("org.mule.module.fws.FWSCloudConnector", object);
            } catch (RegistrationException e) {
                throw new InitialisationException(CoreMessages.initialisationFailure(
                        "Cannot create a new instance of '" + "org.mule.module.fws.FWSCloudConnector"
                        + "'"), this);
            }
        }
    }

    /**
     * Resolution errors and connector errors are wrapped separately; the latter, including
     * failures in createResultEvent, use a failed-to-invoke message naming the connector.
     */
    public MuleEvent process(MuleEvent event) throws MuleException {
        Object payload = null;
        MuleMessage message = event.getMessage();
        MuleEvent resultEvent = event;
        String shipmentIdValue = null;
        try {
            if (shipmentId != null) {
                // Example: an expression that yields Integer 42 is not a String, so an
                // Integer-to-String transformer is looked up in the registry and applied; a String
                // result is passed as is.
                shipmentIdValue = transformArgument(evaluateExpressionCandidate(shipmentId,
                        message), String.class);
            }
        } catch (TransformerException e) {
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            // Only the converted id is passed, and the connector's return value becomes the new
            // payload.
            payload = object.listInboundShipmentItems(shipmentIdValue);
            resultEvent = createResultEvent(event, payload);
            return resultEvent;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()),
                    event, e);
        }
    }

    /**
     * Single-template evaluate-and-convert helper; checked exceptions from either step are wrapped
     * with the current event.
     */
    protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type)
            throws MessagingException {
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

    // Resolves Mule expressions, descending into arrays, collections and maps.
    @SuppressWarnings({"unchecked", "rawtypes"})
	protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message)
            throws TransformerException {
        // Needs a non-null candidate, which process guarantees by checking shipmentId first. Any
        // array, whatever its component type, is rebuilt here as an Object[] of evaluated
        // elements.
        if (expressionCandidate.getClass().isArray()) {
            T[] collectionTemplate = (T[]) expressionCandidate;
            Collection<T> newCollection = new ArrayList<T>();
            for (int i = 0; i < collectionTemplate.length; i++) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            return (T) newCollection.toArray();
        } else if (expressionCandidate instanceof Collection) {
            // Collections become a new ArrayList, so the original collection is left untouched and
            // its kind, such as Set, is not kept.
            Collection<Object> collectionTemplate = (Collection) expressionCandidate;
            Collection<Object> newCollection = new ArrayList<Object>();
            for (Object object : collectionTemplate) {
                newCollection.add(evaluateExpressionCandidate(object, message));
            }
            return (T) newCollection;
        } else if (expressionCandidate instanceof Map) {
            Map<Object, Object> mapTemplate = (Map) expressionCandidate;
            // Both keys and values are resolved, and keys that resolve equal overwrite each other
            // in the new HashMap.
            Map<Object, Object> newMap = new HashMap<Object, Object>();
            for (Map.Entry<Object, Object> entry : mapTemplate.entrySet()) {
                newMap.put(evaluateExpressionCandidate(entry.getKey(), message),
                        evaluateExpressionCandidate(entry.getValue(), message));
            }
            return (T) newMap;
        } else if (expressionCandidate instanceof String[]) {
            String[] stringArrayTemplate = (String[]) expressionCandidate;
            T[] newArray = (T[]) new String[stringArrayTemplate.length];
            for (int j = 0; j < stringArrayTemplate.length; j++) {
                newArray[j] = evaluateExpressionCandidate((T) stringArrayTemplate[j], message);
            }
            return (T) newArray;
        } else if (expressionCandidate instanceof String) {
            String expression = (String) expressionCandidate;
            T arg;
            // A value delimited at both ends is evaluated as one expression and may yield a
            // non-string; anything else is parsed, so embedded expressions are substituted into
            // the surrounding text.
            if (expression.startsWith(patternInfo.getPrefix())
                    && expression.endsWith(patternInfo.getSuffix())) {
                arg = (T) expressionManager.evaluate(expression, message);
            } else {
                arg = (T) expressionManager.parse(expression, message);
            }
            // A message result is unwrapped to its payload.
            if (arg instanceof MuleMessage) {
                arg = (T) ((MuleMessage) arg).getPayload();
            }
            return arg;
        }
        // Values that are neither strings nor containers, such as numbers, pass through without
        // evaluation.
        return expressionCandidate;
    }

    // Converts the value to the requested type through a registered transformer when needed.
    @SuppressWarnings({"unchecked", "rawtypes"})
	private <U, V> V transformArgument(U arg, Class<V> type) throws TransformerException,
            IllegalAccessException, InstantiationException {
        // A null arg stays null, and an array arg is rebuilt only when type is an array class.
        // Example: Object[] {1, 2} with String[].class yields a String[2] whose elements each went
        // through a registry transformer.
        if (arg == null) {
            return null;
        }
        if (arg.getClass().isArray() && type.isArray()) {
            U[] collection = (U[]) arg;
            Object newCollection = Array.newInstance(type.getComponentType(),
                    collection.length);
            for (int i = 0; i < collection.length; i++) {
                Array.set(newCollection, i,
                        transformArgument(collection[i], type.getComponentType()));
            }
            return (V) newCollection;
        } else if (!type.isAssignableFrom(arg.getClass())) {
            // Reached when the value is not an instance of the target type; the conversion goes to
            // whichever transformer the registry returns for that source and target pair.
            DataType<?> source = DataTypeFactory.create(arg.getClass());
            DataType<?> target = DataTypeFactory.create(type);
            Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
            return (V) t.transform(arg);
        }
        // Values already assignable, including any value when the target is Object, are returned
        // without conversion.
        return (V) arg;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	private <U, V> List<V> transformList(U arg, Class<V> generic)
            throws TransformerException, InstantiationException, IllegalAccessException {
        List<U> collection = (List) arg;
        List<V> newCollection = new ArrayList<V>();
        for (U object : collection) {
            newCollection.add(transformArgument(object, generic));
        }
        return newCollection;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	private <U, K, V> Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj)
            throws TransformerException, InstantiationException, IllegalAccessException {
        Map<U, U> collection = (Map) arg;
        Map<K, V> newCollection = new HashMap<K, V>();
        for (U key : collection.keySet()) {
            U object = collection.get(key);
            newCollection.put(transformArgument(key, genericKey),
                    transformArgument(object, genericObj));
        }
        return newCollection;
    }

    /**
     * A returned MuleMessage replaces the message in a new event; other non-null results overwrite
     * the current payload and the same event object is returned; a null result produces a new
     * event carrying NullPayload.
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result)
            throws MuleException {
        if (result instanceof MuleMessage) {
            return new DefaultMuleEvent((MuleMessage) result, event);
        }
        if (result != null) {
            event.getMessage().applyTransformers(
                    event,
                    Collections.singletonList(new TransformerTemplate(
                            new TransformerTemplate.OverwitePayloadCallback(result))));
            return event;
        } else {
            return new DefaultMuleEvent(new DefaultMuleMessage(
                    org.mule.transport.NullPayload.getInstance(), event.getMuleContext()),
                    event);
        }
    }

    @Override
	public String toString() {
        return String.format("ListInboundShipmentItemsMessageProcessor [object=%s, methodName=listInboundShipmentItems]",
                object);
    }

    /**
     * Required before initialise.
     */
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    /**
     * Evaluated again on each process call against that call's message.
     */
    public void setShipmentId(Object value) {
        this.shipmentId = value;
    }

    /**
     * An injected connector makes initialise skip the registry.
     */
    public void setObject(FWSCloudConnector object) {
        this.object = object;
    }

}
