/*
 * Turns each message into a call to the connector's getFulfillmentItemByFnsku. At process time,
 * evaluateExpressionCandidate resolves the configured template, walking arrays, collections and
 * maps recursively and sending strings to the expression manager; transformArgument then coerces
 * the outcome to String. createResultEvent folds the connector's result into the outgoing event.
 * initialise must run after setMuleContext and before process, since it supplies both the
 * connector and the expression manager.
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

/**
 * Message processor that resolves the configured fulfillmentNetworkSku against the current message, passes
 * it to getFulfillmentItemByFnsku on the connector and puts the result into the event.
 */
public class GetFulfillmentItemByFnskuMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware {

    protected final transient Log logger = LogFactory.getLog(getClass());

    /**
     * The target of every call. It is set through setObject or, failing that, found or created in
     * initialise.
     */
    protected FWSCloudConnector object;

    /**
     * The template for the single argument, kept unresolved so each message is evaluated afresh.
     * It may be a literal, an expression string, or a container of them.
     */
    protected Object fulfillmentNetworkSku;

    /**
     * The prefix and suffix of Mule-style expressions. They tell a whole-expression string apart
     * from a template with embedded expressions.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();

    /**
     * Null until initialise runs.
     */
    protected ExpressionManager expressionManager;

    protected MuleContext muleContext;

    public void initialise() throws InitialisationException {

        // A connector given by configuration skips the registry.
        if (this.object == null) {
            lookupObjectInstance();
        }

        // This needs muleContext, so setMuleContext has to come first.
        this.expressionManager = this.muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance() throws InitialisationException {

        try {

            // A lookup by type. A RegistrationException is turned into an initialisation failure
            // that asks for an explicit connector.
            this.object = this.muleContext.getRegistry().lookupObject(FWSCloudConnector.class);

        } catch (RegistrationException re) {

            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FWSCloudConnector.class)), this);
        }

        // When none is found, a new default connector is made and registered under its class name.
        if (this.object == null) {

            try {

                this.object = new FWSCloudConnector();
                this.muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", this.object);

            } catch (RegistrationException e) {

                throw new InitialisationException(CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
            }
        }
    }

    public MuleEvent process(MuleEvent event) throws MuleException {

        MuleMessage message = event.getMessage();

        MuleEvent resultEvent = event;

        // This local shadows the field, and the field keeps the template for the next message.
        String fulfillmentNetworkSku = null;

        try {

            // An unset fulfillmentNetworkSku passes null to the connector. Otherwise the evaluated value is
            // converted to String, using a registry transformer when it is not already a String.
            fulfillmentNetworkSku = (this.fulfillmentNetworkSku == null) ? null : this.transformArgument(this.evaluateExpressionCandidate(this.fulfillmentNetworkSku, message), String.class);

        } catch (TransformerException | IllegalAccessException | InstantiationException e) {

            // Resolution failures abort before the connector is touched. They are wrapped with the
            // event for the flow's exception handling.
            throw new MessagingException(event, e);
        }

        try {

            // A null argument, whether from an unset template or from an expression that yields
            // null, is passed through as is.
            Object result = this.object.getFulfillmentItemByFnsku(fulfillmentNetworkSku);

            resultEvent = createResultEvent(event, result);

        } catch (Exception e) {

            // Errors thrown by the connector, or by building the result event, are reported as a
            // failure to invoke, naming the connector.
            throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }

        return resultEvent;
    }

    /**
     * The same evaluate-then-convert step as process, for any target type, with each checked
     * exception wrapped in MessagingException.
     */
    protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type) throws MessagingException {

        MuleMessage message = event.getMessage();

        V value = null;

        try {

            value = this.transformArgument(this.evaluateExpressionCandidate(template, message), type);

        } catch (TransformerException te) {

            throw new MessagingException(event, te);

        } catch (IllegalAccessException iae) {

            throw new MessagingException(event, iae);

        } catch (InstantiationException ie) {

            throw new MessagingException(event, ie);
        }

        return value;
    }

    protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message) throws TransformerException {

        // Array elements are evaluated recursively into a new Object[], whatever the original
        // component type.
        if (expressionCandidate.getClass().isArray()) {

            Object[] collectionTemplate = (Object[]) expressionCandidate;

            Collection<Object> newCollection = new ArrayList<Object>();

            for (int i = 0; i < collectionTemplate.length; i++) {

                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }

            return (T) newCollection.toArray();

        } else if (expressionCandidate instanceof Collection) {

            // Any Collection is rebuilt as an ArrayList, so a Set comes back as a List in its
            // iteration order.
            Collection<Object> collectionTemplate = (Collection<Object>) expressionCandidate;

            Collection<Object> newCollection = new ArrayList<Object>();

            for (Object object : collectionTemplate) {

                newCollection.add(evaluateExpressionCandidate(object, message));
            }

            return (T) newCollection;

        } else if (expressionCandidate instanceof Map) {

            // Both keys and values are evaluated. Keys that evaluate equal leave one entry, the
            // last in iteration order.
            Map<Object, Object> mapTemplate = (Map<Object, Object>) expressionCandidate;

            Map<Object, Object> newMap = new HashMap<Object, Object>();

            for (Map.Entry<Object, Object> entry : mapTemplate.entrySet()) {

                newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
            }

            return (T) newMap;

        } else if (expressionCandidate instanceof String[]) {

            String[] stringArrayTemplate = (String[]) expressionCandidate;

            String[] newArray = new String[stringArrayTemplate.length];

            for (int i = 0; i < stringArrayTemplate.length; i++) {

                newArray[i] = evaluateExpressionCandidate(stringArrayTemplate[i], message);
            }

            return (T) newArray;

        } else if (expressionCandidate instanceof String) {

            String expression = (String) expressionCandidate;

            T arg;

            // a whole expression is evaluated, anything else is parsed as a template
            if (expression.startsWith(patternInfo.getPrefix()) && expression.endsWith(patternInfo.getSuffix())) {

                // Returns the evaluator's object as is, which need not be a String, for example a
                // number or a bean.
                arg = (T) expressionManager.evaluate(expression, message);

            } else {

                // Substitutes each embedded expression into the text and returns the resulting
                // String.
                arg = (T) expressionManager.parse(expression, message);
            }

            // A whole message as the result is unwrapped to its payload.
            if (arg instanceof MuleMessage) {

                arg = (T) ((MuleMessage) arg).getPayload();
            }

            return arg;

        } else {

            // Other objects are already values and are returned unevaluated.
            return expressionCandidate;
        }
    }

    /**
     * Null stays null. For an array argument and an array class type, each element is converted
     * to its component type. A value already assignable to type is returned as is. Otherwise a
     * transformer is looked up from the value's runtime class to type.
     */
    private <U, V> V transformArgument(U arg, Class<V> type) throws TransformerException, IllegalAccessException, InstantiationException {

        if (arg == null) {
            return null;
        }
        // Element-wise conversion applies only when both the value and the target type are arrays.
        // For example, an Object[] holding two Strings with String[].class gives a new String[2].
        if (arg.getClass().isArray() && type.isArray()) {

            Object[] collection = (Object[]) arg;

            Object newCollection = Array.newInstance(type.getComponentType(), collection.length);

            for (int i = 0; i < collection.length; i++) {

                Array.set(newCollection, i, this.transformArgument(collection[i], type.getComponentType()));
            }

            return (V) newCollection;

        } else if (type.isAssignableFrom(arg.getClass()) == false) {

            // Data types come from the value's runtime class, so a Long value looks for a
            // Long-to-String transformer even when declared as Object.
            DataType<?> source = DataTypeFactory.create(arg.getClass());
            DataType<?> target = DataTypeFactory.create(type);

            Transformer transformer = this.muleContext.getRegistry().lookupTransformer(source, target);

            // Lookup or conversion failures surface as TransformerException, which callers wrap in
            // MessagingException.
            return (V) transformer.transform(arg);

        }

        return (V) arg;
    }

    /**
     * Builds a new ArrayList by converting every element of the given List to generic, keeping
     * order.
     */
    private <U, V> List<V> transformList(U arg, Class<V> generic) throws TransformerException, InstantiationException, IllegalAccessException {

        List<?> collection = (List<?>) arg;

        List<V> newCollection = new ArrayList<V>();

        for (Object object : collection) {

            newCollection.add(this.transformArgument(object, generic));
        }

        return newCollection;
    }

    /**
     * Converts each key and value into a new HashMap. Keys that convert to equal objects merge
     * into one entry.
     */
    private <U, K, V> Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj) throws TransformerException, InstantiationException, IllegalAccessException {

        Map<?, ?> collection = (Map<?, ?>) arg;

        Map<K, V> newCollection = new HashMap<K, V>();

        for (Object key : collection.keySet()) {

            Object object = collection.get(key);

            newCollection.put(this.transformArgument(key, genericKey), this.transformArgument(object, genericObj));
        }

        return newCollection;
    }

    protected MuleEvent createResultEvent(MuleEvent event, Object result) throws MuleException {

        if (result instanceof MuleMessage) {

            // A returned message becomes the event's message.
            return new DefaultMuleEvent((MuleMessage) result, event);

        } else if (result != null) {

            // Other non-null results overwrite the current message's payload in place, keeping its
            // properties, and the same event goes on.
            event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));

            return event;

        } else {

            // Null becomes a fresh NullPayload message, so the old payload does not pass
            // downstream.
            return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
        }
    }

    @Override
    public String toString() {

        return String.format("GetFulfillmentItemByFnskuMessageProcessor [object=%s, methodName=getFulfillmentItemByFnsku]", object);
    }

    public void setMuleContext(MuleContext context) {

        this.muleContext = context;
    }

    /**
     * When this bean comes from AbstractOperationDefinitionParser, the fulfillmentNetworkSku
     * attribute text lands here.
     */
    public void setFulfillmentNetworkSku(Object value) {
        this.fulfillmentNetworkSku = value;
    }

    /**
     * Set by a config-ref attribute under AbstractOperationDefinitionParser. A non-null value
     * skips the lookup in initialise.
     */
    public void setObject(FWSCloudConnector object) {
        this.object = object;
    }
}
