/*
 * Exposes the connector's listUpdatedInventorySupply operation as a flow step that takes a start
 * time and a response group. initialise resolves the connector, either injected, found in the
 * registry or newly created and registered, and caches the context's expression manager. For each
 * event, process resolves every configured raw value against the message, converts it to Date or
 * String, calls the connector and lets createResultEvent turn the return value into the outgoing
 * event. The context must be set before initialise, and initialise must run before process.
 */
package org.mule.module.fws.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import org.mule.transformer.types.DataTypeFactory;
import org.mule.transport.NullPayload;
import org.mule.util.TemplateParser;

/**
 * Configured values stay raw in fields, and the converted values exist only inside each call to
 * process.
 */
public class ListUpdatedInventorySupplyMessageProcessor
    implements MessageProcessor, Initialisable, MuleContextAware
{

    protected final transient Log logger = LogFactory.getLog(getClass());
    /**
     * Target of the operation call; it stays null until setObject or initialise supplies one.
     */
    protected FWSCloudConnector object;
    /**
     * Either argument may be a literal, an expression string or a collection of them; when left
     * null, the connector receives null for that argument.
     */
    protected Object startDateTime;
    protected Object responseGroup;
    /**
     * Prefix and suffix of Mule-style expressions, used to decide whether a string is a single
     * expression or a template.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    public void initialise()
        throws InitialisationException
    {
        // The registry is consulted only when no connector was injected.
        if (object == null) {
            lookupObjectInstance();
        }
        // Cached because evaluateExpressionCandidate dereferences it for every string argument; a
        // null muleContext here throws before anything else is set.
        expressionManager = muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance()
        throws InitialisationException
    {
        try {
            // A RegistrationException from the type lookup is reported as the multiple-instances
            // initialisation failure.
            object = muleContext.getRegistry().lookupObject(FWSCloudConnector.class);
        } catch (final RegistrationException _ex) {
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", new Object[] {
                        FWSCloudConnector.class })), this);
        }
        // On a miss, a fresh connector is created and registered under its class name, so a later
        // type lookup finds this same instance and does not create another.
        if (object == null) {
    try {
        object = new FWSCloudConnector();
        muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", object);
    } catch (final RegistrationException _ex) {
        throw new InitialisationException(CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
    }
        }
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        MuleMessage message = event.getMessage();
        MuleEvent resultEvent = event;
        // Converted values for this event; they shadow the raw fields of the same names.
        Date startDateTime = null;
        String responseGroup = null;
        try {
            // Example: a startDateTime template that is not fully delimited is parsed as a
            // template and becomes a String, which then needs a registry transformer from String
            // to Date.
            if (this.startDateTime != null) {
                startDateTime = transformArgument(evaluateExpressionCandidate(this.startDateTime, message), Date.class);
            }
            // When the resolved value is already a String, transformArgument returns it unchanged;
            // any other type, such as a number from an expression, needs a transformer to String.
            if (this.responseGroup != null) {
                responseGroup = transformArgument(evaluateExpressionCandidate(this.responseGroup, message), String.class);
            }
        } catch (TransformerException e) {
            // Conversion failures are wrapped with the current event.
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            // Every exception thrown by the connector is wrapped with a failedToInvoke message
            // built from the connector's string form.
            final Object result = object.listUpdatedInventorySupply(startDateTime, responseGroup);
            resultEvent = createResultEvent(event, result);
            return resultEvent;
        } catch (final Exception e) {
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }
    }

    /**
     * Evaluates one template against the event's message and converts it to type, turning the
     * three conversion exceptions into a MessagingException carrying the event.
     */
    protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type)
        throws org.mule.api.MessagingException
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
     * Walks a template recursively: arrays, collections and maps are rebuilt from resolved parts,
     * strings are evaluated or parsed against the message, and other objects pass through
     * unchanged.
     */
    protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message)
        throws TransformerException
    {
        // Produces an Object[] whatever the source component type was; the typed copy is made
        // later in transformArgument.
        if (expressionCandidate.getClass().isArray()) {
            T[] collectionTemplate = ((T[]) expressionCandidate);
            Collection<Object> newCollection = new ArrayList<Object> ();
        for (int i = 0; i < collectionTemplate.length; i++) {
            newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
        }
        return ((T) newCollection.toArray());
        } else if (expressionCandidate instanceof Collection) {
            Collection<T> collectionTemplate = ((Collection<T> ) expressionCandidate);
            Collection<Object> newCollection = new ArrayList<Object> ();
            for (final Iterator i = ((Collection) collectionTemplate).iterator(); i.hasNext();) {
                final Object object = i.next();
                newCollection.add(evaluateExpressionCandidate(object, message));
            }
            return ((T) newCollection);
        } else if (expressionCandidate instanceof Map) {
            Map mapTemplate = ((Map<?, ?>) expressionCandidate);
            Map newMap = new HashMap();
            for (final Iterator i = mapTemplate.entrySet().iterator(); i.hasNext();) {
                final java.util.Map.Entry entry = (java.util.Map.Entry) i.next();
                newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
            }
            return ((T) newMap);
        } else if (expressionCandidate instanceof String[]) {
            String[] stringArrayTemplate = ((String[]) expressionCandidate);
            String newArray[] = new String[stringArrayTemplate.length];
        for (int j = 0; j < stringArrayTemplate.length; j++) {
            newArray[j] = evaluateExpressionCandidate(stringArrayTemplate[j], message);
        }
        return ((T) newArray);
        } else if (expressionCandidate instanceof String) {
            String expression = ((String) expressionCandidate);
            T arg;
            // Fully delimited expressions are evaluated, anything else is parsed as a template
            if (expression.startsWith(patternInfo.getPrefix()) && expression.endsWith(patternInfo.getSuffix())) {
                arg = (T) expressionManager.evaluate(expression, message);
            } else {
                arg = (T) expressionManager.parse(expression, message);
            }
            // A message result contributes only its payload.
            if (arg instanceof MuleMessage) {
                arg = (T) ((MuleMessage) arg).getPayload();
            }
            return arg;
        }
        return expressionCandidate;
    }

    /**
     * Converts an evaluated argument to the parameter type; a null arg stays null. An
     * assignable value is returned unchanged. Otherwise the registry supplies a transformer from
     * arg's runtime type to type, for example String to Date. Arrays are converted element-wise
     * into a new array of type's component type when type is an array class.
     */
    private <U, V> V transformArgument(U arg, java.lang.Class<V> type)
        throws TransformerException, IllegalAccessException, InstantiationException
    {
        if (arg == null) {
            return null;
        }
        // Only taken when both the value and the target are arrays; each element is converted to
        // the target's component type.
        if (arg.getClass().isArray() && type.isArray()) {
            Object[] collection = ((Object[]) arg);
            Object newCollection = Array.newInstance(type.getComponentType(), collection.length);
        for (int i = 0; i < collection.length; i++) {
            Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
        }
        return ((V) newCollection);
        }
        // For example, a Long resolved for the String parameter is not assignable, so a
        // Long-to-String transformer is looked up by the runtime classes.
        if (!(type.isAssignableFrom(arg.getClass()))) {
            final DataType<?> source = DataTypeFactory.create(arg.getClass());
            final DataType<?> target = DataTypeFactory.create(type);
            final Transformer t = muleContext.getRegistry().lookupTransformer(source, target);
            return ((V) t.transform(arg));
        } else {
            return ((V) arg);
        }
    }

    /**
     * Copies a List into a new ArrayList, converting each element with transformArgument; a
     * non-List arg throws ClassCastException.
     */
    private <V> java.util.List<V> transformList(Object arg, java.lang.Class<V> generic)
        throws TransformerException, InstantiationException, IllegalAccessException
    {
        List collection = ((List<?>) arg);
        List<V> newCollection = new ArrayList<V>();
        for (final Iterator i = collection.iterator(); i.hasNext();) {
            final Object object = i.next();
            newCollection.add(transformArgument(object, generic));
        }

        return newCollection;
    }

    /**
     * Copies a Map into a new HashMap with keys and values converted separately; keys that convert
     * to equal values overwrite one another.
     */
    private <K, V> java.util.Map<K, V> transformMap(Object arg, java.lang.Class<K> genericKey, java.lang.Class<V> genericObj)
        throws TransformerException, InstantiationException, IllegalAccessException
    {
        Map collection = ((Map<?, ?>) arg);
        Map<K, V> newCollection = new HashMap<K, V>();
        for (final Iterator i = collection.keySet().iterator(); i.hasNext();) {
            final Object key = i.next();
            final Object object = collection.get(key);
            newCollection.put(transformArgument(key, genericKey), transformArgument(object, genericObj));
        }

        return newCollection;
    }

    /**
     * A MuleMessage result is wrapped in a new event, any other non-null result overwrites the
     * current payload and the incoming event is returned, and a null result becomes a new event
     * carrying NullPayload.
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result)
        throws MuleException
    {
        if (result instanceof MuleMessage) {
            return new DefaultMuleEvent((MuleMessage) result, event);
        } else
        if (result != null) {
            // The payload is replaced in place on the existing message, so that message object is
            // kept.
            event.getMessage().applyTransformers(event, Collections.singletonList(new org.mule.transformer.TransformerTemplate(new org.mule.transformer.TransformerTemplate.OverwitePayloadCallback(result))));
            return event;
        } else {
            // NullPayload gives downstream steps a message even when the connector returns
            // nothing.
            return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
        }
    }

    public String toString() {
        return String.format("ListUpdatedInventorySupplyMessageProcessor [object=%s, methodName=listUpdatedInventorySupply]", new Object[] {
                object });
    }

    public void setMuleContext(final MuleContext context) {
        muleContext = context;
    }

    /**
     * The value is kept unevaluated and resolved on every call to process.
     */
    public void setStartDateTime(final Object value) {
        startDateTime = value;
    }

    /**
     * Like startDateTime, it may hold an expression that is resolved per event.
     */
    public void setResponseGroup(final Object value) {
        responseGroup = value;
    }

    /**
     * Injecting a connector before initialise skips the registry lookup.
     */
    public void setObject(final FWSCloudConnector object) {
        this.object = object;
    }
}
