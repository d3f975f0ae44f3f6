/*
 * Adapts one connector call, cancelFulfillmentOrder on an FWSCloudConnector, into a Mule message
 * processor. Mule injects the context through setMuleContext and then calls initialise. initialise
 * picks the connector and caches the expression manager, and process depends on both. The
 * connector is the one set through setObject, else the single one in the registry, else a newly
 * registered one. For each event, process resolves the configured order id template against the
 * message, converts it to a String through the registry's transformers, invokes the connector and
 * returns the incoming event unchanged.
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

public class CancelFulfillmentOrderMessageProcessor
    implements MessageProcessor, Initialisable, MuleContextAware
{

    protected final transient Log logger = LogFactory.getLog(getClass());
    /**
     * Target of the call; stays as given by setObject, or is filled in by initialise when left
     * null.
     */
    protected FWSCloudConnector object;
    /**
     * Raw configured value, not yet evaluated: a literal, an expression string, or an array,
     * collection or map of these. Null means the connector receives a null id.
     */
    protected Object orderId;
    /**
     * Prefix and suffix of Mule-style expressions, used to tell a value that is one whole
     * expression from text with expressions inside it.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    /**
     * Null until initialise runs, so process must not be called before initialise.
     */
    protected ExpressionManager expressionManager;
	protected MuleContext muleContext;

    public void initialise()
        throws InitialisationException
    {
        // An injected connector wins; the registry is consulted only when none was set.
        if (object == null) {
            lookupObjectInstance();
        }
        // muleContext must already be set here, so setMuleContext has to be called before
        // initialise.
        expressionManager = muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance()
        throws InitialisationException
    {
        // The registry lookup throws RegistrationException when it cannot pick one connector, and
        // that is reported as needing an explicitly configured instance.
        try {
            object = muleContext.getRegistry().lookupObject(FWSCloudConnector.class);
        } catch (RegistrationException e) {
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FWSCloudConnector.class)), this);
        }
        // With no connector registered, a default one is created and registered under the class
        // name, so later processors doing the same lookup find and share it.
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
        // This local shadows the field: the field keeps the template for every event, the local
        // holds this event's converted String.
        String orderId = null;
        try {
                // With no template configured the local stays null and the connector is called
                // with null.
                if (this.orderId!= null) {
                    orderId = transformArgument(evaluateExpressionCandidate(this.orderId, message), String.class);
                }
        } catch (TransformerException e) {
            // All three conversion failures are wrapped the same way, so callers see one
            // MessagingException type that carries the event.
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            object.cancelFulfillmentOrder(orderId);
            // The connector's outcome is not put on the message; the same event continues down the
            // flow.
            return event;
        } catch (Exception e) {
            // Any exception from the connector, checked or unchecked, is reported with this
            // processor's toString text as the invoked object.
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }
    }

    /**
     * Runs the same evaluate-then-convert path that process uses for the order id, for any
     * template and target type, and wraps failures in a MessagingException for the given event.
     */
    protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type)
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
     * Walks the template recursively and evaluates every string in it against the message,
     * rebuilding the containers: arrays come back as Object[], other collections as ArrayList,
     * maps as HashMap. Sets thus turn into lists and maps lose their iteration order. The
     * candidate must not be null, since getClass is called on it first.
     */
    protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message)
        throws TransformerException
    {
        if (expressionCandidate.getClass().isArray()) {
            Object[] collectionTemplate = ((Object[]) expressionCandidate);
            Collection<Object> newCollection = new ArrayList<Object>();
            for (int i = 0; i < collectionTemplate.length; i++) {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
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
                    Map<Object, Object> mapTemplate = ((Map) expressionCandidate);
                    Map<Object, Object> newMap = new HashMap<Object, Object>();
                    for (Map.Entry<Object, Object> entry: mapTemplate.entrySet()) {
                        // Keys are evaluated as well as values; if two keys evaluate to equal
                        // values, the later put replaces the earlier entry.
                        newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
                    }
                    return ((T) newMap);
                } else {
                    if (expressionCandidate instanceof String[]) {
                        String[] stringArrayTemplate = ((String[]) expressionCandidate);
                        String[] newArray = new String[stringArrayTemplate.length];
                        for (int j = 0; j < stringArrayTemplate.length; j++) {
                            newArray[j] = evaluateExpressionCandidate(stringArrayTemplate[j], message);
                        }
                        return ((T) newArray);
                    } else {
                        if (expressionCandidate instanceof String) {
                            String expression = ((String) expressionCandidate);
                            T arg;
                            // A string that both starts with the prefix and ends with the suffix
                            // is evaluated as one expression and may yield any object, such as a
                            // number or a list. Any other string is parsed as a template, each
                            // embedded expression being replaced inside the text.
                            if (expression.startsWith(patternInfo.getPrefix()) && expression.endsWith(patternInfo.getSuffix())) {
                                arg = ((T) expressionManager.evaluate(expression, message));
                            } else {
                                arg = ((T) expressionManager.parse(expression, message));
                            }
                            // An expression that yields a whole message is reduced to its payload,
                            // so the connector gets the data rather than the message wrapper.
                            if (arg instanceof MuleMessage) {
                                arg = ((T) MuleMessage.class.cast(arg).getPayload());
                            }
                            return arg;
                        } else {
                            // Numbers, booleans and other non-string leaves are passed through
                            // unevaluated.
                            return expressionCandidate;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null stays null. For an array class target, an array of reference types has each element
     * converted to its component type. A value already of the target type is returned
     * as it is; otherwise the registry's transformer between the two data types converts it.
     */
    @SuppressWarnings("unchecked")
    private<U, V> V transformArgument(U arg, Class<V> type)
        throws TransformerException, IllegalAccessException, InstantiationException
    {
        if (arg == null) {
            return null;
        }
        // The source must be an array of objects for this cast to succeed; the result is a new
        // array whose element type is the target's component type.
        if (arg.getClass().isArray() && type.isArray()) {
            Object[] collection = ((Object[]) arg);
            Object newCollection = Array.newInstance(type.getComponentType(), collection.length);
            for (int i = 0; i<collection.length; i ++) {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            return ((V) newCollection);
        } else {
            // Example: a Long 42 with a String target is not assignable, so the registry's
            // Long-to-String transformer is looked up and applied; a String with a String target
            // skips the registry.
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
     * Builds a new ArrayList holding each element of the given list converted by transformArgument
     * to the element class; null elements stay null.
     */
    @SuppressWarnings("unchecked")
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
     * Converts every key and every value into a new HashMap; keys that convert to equal values
     * collapse into one entry.
     */
    @SuppressWarnings("unchecked")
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
     * Turns a call result into the outgoing event in one of three ways, chosen by the result's
     * kind.
     */
    protected MuleEvent createResultEvent(MuleEvent event, Object result)
        throws MuleException
    {
        // A message result replaces the current message in a new event built from the incoming
        // one.
        if (result instanceof MuleMessage) {
            return new DefaultMuleEvent(((MuleMessage) result), event);
        } else {
            if (result!= null) {
                // Any other non-null result overwrites the payload of the current message in
                // place, and the same event object is returned.
                event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));
                return event;
            } else {
                // A null result yields a new event whose message carries NullPayload, so the flow
                // still has a message.
                return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
            }
        }
    }

    @Override
    public String toString() {
        // process puts this text into its failure message when the connector call throws.
        return String.format("CancelFulfillmentOrderMessageProcessor [object=%s, methodName=cancelFulfillmentOrder]", object);
    }

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    /**
     * Takes any object so that a literal, an expression or a structure of them can be configured;
     * evaluation happens per event in process, not here.
     */
    public void setOrderId(Object value) {
        this.orderId = value;
    }

    /**
     * A connector set here before initialise is used as is, and no registry lookup or registration
     * happens.
     */
    public void setObject(FWSCloudConnector object) {
        this.object = object;
    }

}
