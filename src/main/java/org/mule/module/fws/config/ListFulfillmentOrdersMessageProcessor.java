/*
 * Invokes the connector's listFulfillmentOrders operation as a Mule message processor, taking both
 * arguments as literal values or Mule expressions. After setMuleContext and initialise have
 * supplied the context, the expression manager and the connector, process resolves each set
 * attribute against the current message through evaluateExpressionCandidate. It then converts each
 * value to its parameter type with transformArgument, calls the connector, and turns the return
 * value into the outgoing event with createResultEvent. The connector is either injected through
 * setObject or found or created in the registry at initialisation, and every call to process
 * shares it.
 */
package org.mule.module.fws.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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

public class ListFulfillmentOrdersMessageProcessor implements MessageProcessor,
        Initialisable, MuleContextAware {

    protected final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Connector whose operation is invoked; if it is still null at initialise, it is looked up in
     * the registry or registered into it.
     */
    protected FWSCloudConnector object;
    /**
     * Raw attribute value, which may be a Date, a literal string or an expression string; it stays
     * null when unset, so the connector then gets a null start date.
     */
    protected Object startDate;
    protected Object fulfillmentMethod;
    /**
     * Supplies the prefix and suffix of Mule-style expressions, used to tell a whole-value
     * expression from text with embedded expressions.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.
            createMuleStyleParser().getStyle();
    /**
     * Set only in initialise, so it is null until then.
     */
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    /**
     * muleContext must already be set through setMuleContext, since this method dereferences it;
     * an injected connector skips the registry step.
     */
    public void initialise() throws InitialisationException {
        if (object == null) {
            lookupObjectInstance();
        }
        this.expressionManager = muleContext.getExpressionManager();
    }

    /**
     * A RegistrationException from the typed lookup is reported as more than one registered
     * connector. If none is found, a connector is built with its no-arg constructor and registered
     * under its class name, so later lookups share it.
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
     * Runs in two phases with different error wrapping: argument resolution failures become a
     * MessagingException carrying only the cause, while failures from the connector call or from
     * building the result event are reported as a failed invocation of the connector.
     */
    public MuleEvent process(MuleEvent event) throws MuleException {
        Object payload = null;
        MuleMessage message = event.getMessage();
        MuleEvent resultEvent = event;
        Date startDateValue = null;
        Object fulfillmentMethodValue = null;
        try {
            if (startDate != null) {
                // A Date value passes through unchanged; a value of another type, such as a string
                // from an expression, goes to the registry for a transformer to Date.
                startDateValue = transformArgument(evaluateExpressionCandidate(startDate,
                        message), Date.class);
            }
            if (fulfillmentMethod != null) {
                // Object.class accepts any resolved value, so the fulfillment method reaches the
                // connector exactly as evaluated, with no transformer lookup.
                fulfillmentMethodValue = transformArgument(evaluateExpressionCandidate(
                        fulfillmentMethod, message), Object.class);
            }
        } catch (TransformerException e) {
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            // Unset attributes reach the connector as null.
            payload = object.listFulfillmentOrders(startDateValue, fulfillmentMethodValue);
            resultEvent = createResultEvent(event, payload);
            return resultEvent;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()),
                    event, e);
        }
    }

    /**
     * Performs the same evaluate-then-convert pair as process for one template and wraps each
     * checked failure as a MessagingException tied to the event. A null template fails in
     * evaluateExpressionCandidate, which reads its class.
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
        // Precondition: the candidate is non-null, and process only calls this for attributes that
        // were set. Arrays come back as Object[] whatever their component type; transformArgument
        // rebuilds a typed array from them for an array type.
        if (expressionCandidate.getClass().isArray()) {
            T[] collectionTemplate = (T[]) expressionCandidate;
            Collection<T> newCollection = new ArrayList<T>();
            for (int i = 0; i < collectionTemplate.length; i++) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            return (T) newCollection.toArray();
        } else if (expressionCandidate instanceof Collection) {
            // Any Collection, including a Set, comes back as a new ArrayList in the source's
            // iteration order.
            Collection<Object> collectionTemplate = (Collection) expressionCandidate;
            Collection<Object> newCollection = new ArrayList<Object>();
            for (Object object : collectionTemplate) {
                newCollection.add(evaluateExpressionCandidate(object, message));
            }
            return (T) newCollection;
        } else if (expressionCandidate instanceof Map) {
            Map<Object, Object> mapTemplate = (Map) expressionCandidate;
            // Keys are evaluated too, so two keys that resolve to the same value collapse into one
            // entry, and the later one in iteration order wins.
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
            // Only a string wrapped in the prefix and suffix at both ends is evaluated as a single
            // expression, which may yield any object type; other strings go through parse, which
            // substitutes embedded expressions into the text and yields a string.
            if (expression.startsWith(patternInfo.getPrefix())
                    && expression.endsWith(patternInfo.getSuffix())) {
                arg = (T) expressionManager.evaluate(expression, message);
            } else {
                arg = (T) expressionManager.parse(expression, message);
            }
            // An expression that returns a message is reduced to its payload, so the connector
            // receives data rather than the message.
            if (arg instanceof MuleMessage) {
                arg = (T) ((MuleMessage) arg).getPayload();
            }
            return arg;
        }
        // Any other value, such as a Date or a number set directly, is used as is.
        return expressionCandidate;
    }

    // Converts the value to the requested type through a registered transformer when needed.
    @SuppressWarnings({"unchecked", "rawtypes"})
	private <U, V> V transformArgument(U arg, Class<V> type) throws TransformerException,
            IllegalAccessException, InstantiationException {
        // A null arg stays null. An array is rebuilt only when type is an array class, so that
        // getComponentType gives the element type. Example: Object[] {"a", "b"} with
        // String[].class builds a String[2] and converts each element to String.
        if (arg == null) {
            return null;
        }
        // An array with a non-array target type falls through to the assignability check instead.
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
            DataType<?> source = DataTypeFactory.create(arg.getClass());
            DataType<?> target = DataTypeFactory.create(type);
            // Example: a String with Date.class builds String and Date data types and asks the
            // registry for a transformer between them, while a Date with Date.class skips this
            // branch and returns unchanged below.
            Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
            return (V) t.transform(arg);
        }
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
     * Three outcomes: a MuleMessage result becomes a new event around that message; any other
     * non-null result overwrites the payload of the incoming message in place and the same event
     * is returned; null yields a new event whose message carries NullPayload.
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result)
            throws MuleException {
        if (result instanceof MuleMessage) {
            return new DefaultMuleEvent((MuleMessage) result, event);
        }
        if (result != null) {
            // The payload is replaced by a transformer template applied to the existing message,
            // not by building a new message.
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
        return String.format("ListFulfillmentOrdersMessageProcessor [object=%s, methodName=listFulfillmentOrders]",
                object);
    }

    /**
     * Must be called before initialise, which reads the context.
     */
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    /**
     * Accepts a literal or an expression string, which is resolved again on every process call
     * rather than when it is set.
     */
    public void setStartDate(Object value) {
        this.startDate = value;
    }

    public void setFulfillmentMethod(Object value) {
        this.fulfillmentMethod = value;
    }

    /**
     * A connector set before initialise bypasses the registry lookup.
     */
    public void setObject(FWSCloudConnector object) {
        this.object = object;
    }

}
