/*
 * Exposes the connector's putInboundShipmentData call as a Mule message processor. setMuleContext
 * and the argument setters must run before initialise, which dereferences the context, picks the
 * connector and caches the expression manager that process depends on. For each event, process
 * resolves every configured argument against the current message with evaluateExpressionCandidate
 * and converts it to the parameter type with transformArgument. It then calls the connector and
 * passes the event on. The argument fields are shared by all events and are only read during
 * processing.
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
import org.mule.module.fws.api.Address;
import org.mule.module.fws.api.LabelPreference;
import org.mule.transformer.TransformerTemplate;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.transport.NullPayload;
import org.mule.util.TemplateParser;

public class PutInboundShipmentDataMessageProcessor
    implements MessageProcessor, Initialisable, MuleContextAware
{

    protected final transient Log logger = LogFactory.getLog(getClass());
    /**
     * Connector that receives the call; set through setObject or, when left null, resolved in
     * initialise.
     */
    protected org.mule.module.fws.FWSCloudConnector object;
    /**
     * Each argument field holds a literal value, an expression string, or an array, collection or
     * map of these; null means the argument was not configured, and the connector then receives
     * null for it.
     */
    protected Object shipmentId;
    protected Object shipmentName;
    protected Object destinationFulfillmentCenter;
    protected Object shipFromAddress;
    protected Object labelPreference;
    /**
     * Prefix and suffix of Mule-style expressions, used to tell a whole-value expression from a
     * template string with embedded expressions.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    /**
     * Taken from the context in initialise and null until then; process needs it for any string
     * argument.
     */
    protected ExpressionManager expressionManager;
    protected MuleContext muleContext;

    public void initialise()
        throws InitialisationException
    {
        // A connector supplied via setObject takes precedence; the registry is consulted only when
        // none was set.
        if (object == null) {
            lookupObjectInstance();
        }
        // muleContext must already be injected here, otherwise this line throws.
        this.expressionManager = muleContext.getExpressionManager();
    }

    /**
     * Looks the connector up in the registry by type and, when the registry has none, creates a
     * default instance and registers it, so a later lookup by type, such as the one in the items
     * processor, finds this same instance.
     */
    protected void lookupObjectInstance()
        throws InitialisationException
    {
        try {
            object = muleContext.getRegistry().lookupObject(org.mule.module.fws.FWSCloudConnector.class);
        } catch (RegistrationException e) {
            // A RegistrationException from the typed lookup becomes an initialisation failure
            // asking for a specific instance to be configured.
            throw new InitialisationException(org.mule.config.i18n.CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", new Object[] {
                FWSCloudConnector.class
            })), this);
        }
        if (object == null) {
            try {
                object = new FWSCloudConnector();
                // Registered with the class name as its key.
                muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", object);
            } catch (RegistrationException e) {
                throw new InitialisationException(org.mule.config.i18n.CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
            }
        }
    }

    /**
     * Arguments are resolved and converted in field order before the connector is called, so a
     * conversion failure stops processing without the connector being touched.
     */
    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        MuleMessage message = event.getMessage();
        String shipmentIdValue = null;
        String shipmentNameValue = null;
        String destinationFulfillmentCenterValue = null;
        Address shipFromAddressValue = null;
        LabelPreference labelPreferenceValue = null;
        try {
            if (shipmentId!= null) {
                shipmentIdValue = transformArgument(evaluateExpressionCandidate(shipmentId, message), String.class);
            }
            if (shipmentName!= null) {
                shipmentNameValue = transformArgument(evaluateExpressionCandidate(shipmentName, message), String.class);
            }
            if (destinationFulfillmentCenter!= null) {
                destinationFulfillmentCenterValue = transformArgument(evaluateExpressionCandidate(destinationFulfillmentCenter, message), String.class);
            }
            if (shipFromAddress!= null) {
                // An expression yielding an Address is passed through unchanged; a value of
                // another runtime class needs a registry transformer to Address.
                shipFromAddressValue = transformArgument(evaluateExpressionCandidate(shipFromAddress, message), Address.class);
            }
            if (labelPreference!= null) {
                labelPreferenceValue = transformArgument(evaluateExpressionCandidate(labelPreference, message), LabelPreference.class);
            }
        } catch (TransformerException e) {
            // Conversion failures are wrapped together with the current event.
            throw new MessagingException(event, e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(event, e);
        } catch (InstantiationException e) {
            throw new MessagingException(event, e);
        }
        try {
            this.object.putInboundShipmentData(shipmentIdValue, shipmentNameValue, destinationFulfillmentCenterValue, shipFromAddressValue, labelPreferenceValue);
            // The event is returned unchanged; nothing from the connector call is written into the
            // message.
            return event;
        } catch (Exception e) {
            // Any exception from the connector, checked or not, is rethrown as a
            // MessagingException whose message names the connector through its toString.
            throw new MessagingException(org.mule.config.i18n.CoreMessages.failedToInvoke(object.toString()), event, e);
        }
    }

    /**
     * Runs the same resolve-then-convert pipeline as process for a single template, mapping the
     * three conversion exceptions to MessagingException.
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
     * Recursively replaces expressions in a template with their values for this message. Arrays,
     * collections and maps are rebuilt with each element and each map key resolved, strings are
     * evaluated, and any other object, such as a number or an Address, is returned as is. The
     * candidate itself must not be null, since the first step calls getClass.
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
            // An object array comes back as a new Object[] whatever its original component type,
            // e.g. a two-element String[] becomes an Object[] of two resolved values.
            expressionCandidate = ((T) newCollection.toArray());
        } else {
            if (expressionCandidate instanceof Collection) {
                // Collections of any kind are rebuilt as an ArrayList in iteration order.
                Collection<Object> collectionTemplate = ((Collection) expressionCandidate);
                Collection<Object> newCollection = new ArrayList<Object>();
                for (Object object: collectionTemplate) {
                    newCollection.add(evaluateExpressionCandidate(object, message));
                }
                expressionCandidate = ((T) newCollection);
            } else {
                if (expressionCandidate instanceof Map) {
                    Map<Object, Object> mapTemplate = ((Map) expressionCandidate);
                    // Keys are resolved too; if two keys resolve to equal values, the later entry
                    // in iteration order overwrites the earlier one.
                    Map<Object, Object> newMap = new HashMap<Object, Object>();
                    for (Map.Entry<Object, Object> entry: mapTemplate.entrySet()) {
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
                            // A string wrapped in the expression prefix and suffix is evaluated as
                            // one expression and may yield any type; otherwise parse substitutes
                            // each embedded expression into the surrounding text and the result is
                            // a string.
                            if ((expression.startsWith(patternInfo.getPrefix())&&expression.endsWith(patternInfo.getSuffix()))) {
                                expressionCandidate = ((T) expressionManager.evaluate(expression, message));
                            } else {
                                expressionCandidate = ((T) expressionManager.parse(expression, message));
                            }
                            // An expression that yields a whole message is reduced to its payload,
                            // so the argument gets the data rather than the message wrapper.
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
     * Converts a resolved value to the parameter type. A value already assignable to the type is
     * returned unchanged. Otherwise the registry is asked for a transformer from the value's
     * runtime class to the target. Null stays null. Arrays for an array target are converted
     * element by element into a new array of the target's component type.
     */
    @SuppressWarnings("unchecked")
    private<U, V> V transformArgument(U arg, Class<V> type)
        throws TransformerException, IllegalAccessException, InstantiationException
    {
        if (arg == null) {
            return null;
        }
        // Conversion is done per element only when both the value and the target are arrays; a
        // non-array value for an array target goes through the transformer lookup below.
        if (arg.getClass().isArray() && type.isArray()) {
            Object[] collection = ((Object[]) arg);
            // The new array is typed by the target's component type, so Array.set rejects an
            // element whose converted value does not fit.
            Object newCollection = Array.newInstance(type.getComponentType(),(collection.length));
            for (int i = 0; (i<collection.length); i ++) {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            arg = ((U) newCollection);
        } else {
            // For example, a String resolved for a LabelPreference parameter is not assignable, so
            // the registry is asked for a String-to-LabelPreference transformer; a String for a
            // String parameter skips the lookup.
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
     * Converts every element of a List into a new ArrayList of the given element type, keeping
     * order; the argument must be a List.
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
     * Converts the keys and values of a Map into a new HashMap; keys that convert to equal values
     * collapse into one entry.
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
     * Builds the outgoing event from a result. A MuleMessage becomes a new event carrying that
     * message, any other non-null value overwrites the current message's payload in place, and
     * null yields a new event whose message holds NullPayload.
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
        return String.format("PutInboundShipmentDataMessageProcessor [object=%s, methodName=putInboundShipmentData]", object);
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

    /**
     * Fixes the connector instance; when called before initialise, the registry lookup is skipped.
     */
    public void setObject(org.mule.module.fws.FWSCloudConnector object) {
        this.object = object;
    }

}
