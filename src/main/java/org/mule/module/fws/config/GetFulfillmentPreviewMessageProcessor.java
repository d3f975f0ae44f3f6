/*
 * Adapts a Mule flow step to the connector's getFulfillmentPreview call. Argument values for
 * address, items, shipping speed categories and order item id are stored as raw configured
 * objects, which may be literals, Mule expression strings, or arrays, collections or maps of
 * these. At process time each non-null one is expanded against the current message by
 * evaluateExpressionCandidate and then converted to the parameter type by transformArgument, which
 * uses a registry transformer. initialise must run before process, because it resolves the
 * connector and caches the expression manager from the injected context. createResultEvent then
 * turns the connector's return value into the outgoing event.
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
 * <p>GetFulfillmentPreviewMessageProcessor invokes the {@link org.mule.module.fws.FWSCloudConnector#getFulfillmentPreview(org.mule.module.fws.api.Address, java.lang.Object, java.lang.String, java.lang.String) getFulfillmentPreview} on {@link org.mule.module.fws.FWSCloudConnector}.
 * 
 * 
 */
public class GetFulfillmentPreviewMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware
{

    protected final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Connector that receives the call; when left unset, initialise looks one up in the registry
     * or creates and registers one.
     */
    protected FWSCloudConnector object;
    /**
     * Configured argument templates, held untyped until process evaluates them; a field left null
     * passes null to the connector.
     */
    protected Object address;
    protected Object items;
    protected Object shippingSpeedCategories;
    protected Object orderItemId;
    /**
     * Delimiters of Mule-style expressions, used to tell whether a whole string is a single
     * expression or a template with embedded expressions.
     */
    protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
    /**
     * Null until initialise runs; every string evaluation goes through it.
     */
    protected ExpressionManager expressionManager;

    // Injected
    protected MuleContext muleContext;

    /**
     * setMuleContext must have been called first, since both the connector lookup and the
     * expression manager come from muleContext.
     */
    public void initialise() throws InitialisationException
    {
        if (object == null)
        {
            // Reached only when no connector was injected through setObject.
            lookupObjectInstance();
        }

        this.expressionManager = muleContext.getExpressionManager();
    }

    protected void lookupObjectInstance() throws InitialisationException
    {
        try
        {
            // A RegistrationException from this by-type lookup is reported as several registered
            // instances, so the configuration must then name one explicitly.
            object = muleContext.getRegistry().lookupObject(org.mule.module.fws.FWSCloudConnector.class);
        }
        catch (RegistrationException e)
        {
            throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", org.mule.module.fws.FWSCloudConnector.class)), this);
        }

        // No instance is registered, so a default one is created and registered under the class
        // name, letting later by-type lookups find this same instance.
        if (object == null)
        {
            try
            {
                object = new org.mule.module.fws.FWSCloudConnector();
                muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", object);
            }
            catch (RegistrationException e)
            {
                throw new InitialisationException(CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
            }
        }
    }

    /**
     * Arguments are evaluated and converted in declaration order, and any failure is wrapped with
     * the event in a MessagingException before the connector is called, so the connector never
     * sees a partly built argument list.
     */
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        MuleMessage message = event.getMessage();
        MuleEvent resultEvent = event;
        // These locals shadow the configured fields and hold the evaluated, typed values; each
        // stays null when its field was not configured.
        org.mule.module.fws.api.Address address = null;
        java.lang.Object items = null;
        java.lang.String shippingSpeedCategories = null;
        java.lang.String orderItemId = null;
        try 
        {
            if (this.address!= null) 
  			{
  				// For example a field of "#[payload]" evaluates to the message payload; if that is
  				// not an Address, transformArgument looks up a registry transformer from the
  				// payload's class to Address.
  				address = transformArgument (
                    evaluateExpressionCandidate(this.address, message)
                ,org.mule.module.fws.api.Address.class);
  			}
            if (this.items!= null) 
  			{
  				// The target type is Object, so any evaluated value is assignable and passes
  				// through unconverted.
  				items = transformArgument (
                    evaluateExpressionCandidate(this.items, message)
                ,java.lang.Object.class);
  			}
            if (this.shippingSpeedCategories!= null) 
  			{
  				shippingSpeedCategories = transformArgument (
                    evaluateExpressionCandidate(this.shippingSpeedCategories, message)
                ,java.lang.String.class);
  			}
            if (this.orderItemId!= null) 
  			{
  				orderItemId = transformArgument (
                    evaluateExpressionCandidate(this.orderItemId, message)
                ,java.lang.String.class);
  			}
		}
        catch (TransformerException e) 
 		{
			throw new MessagingException(event, e);
        }
        catch (IllegalAccessException e) 
        {
        	throw new MessagingException(event, e);
   		}
        catch (InstantiationException e) 
        {
        	throw new MessagingException(event, e);
   		}

        try
        {
            // An exception from the connector or from building the result event is rethrown with a
            // failed-to-invoke message naming the connector through toString.
            java.lang.Object result = object.getFulfillmentPreview(address, items, shippingSpeedCategories, orderItemId);
            resultEvent = createResultEvent(event, result);       	
        }
        catch (Exception e)
        {
          	throw new MessagingException(CoreMessages.failedToInvoke(object.toString()), event, e);
        }
        return resultEvent;
    }

    /**
     * Runs the same evaluate-then-convert step used for each argument in process, wrapping the
     * checked exceptions in a MessagingException that carries the event.
     */
    protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type) throws MessagingException
    {
        MuleMessage message = event.getMessage();
        try
        {
            return transformArgument(evaluateExpressionCandidate(template, message), type);
        }
        catch (TransformerException e)
        {
            throw new MessagingException(event, e);
        }
        catch (IllegalAccessException e)
        {
            throw new MessagingException(event, e);
        }
        catch (InstantiationException e)
        {
            throw new MessagingException(event, e);
        }
    }

    /**
     * Walks arrays, collections and maps recursively, rebuilding each with every element
     * evaluated; strings are evaluated as expressions and any other object is returned as is. The
     * candidate must be non-null, since its class is read first.
     */
    @SuppressWarnings("unchecked")
    protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message) throws TransformerException
    {

        if (expressionCandidate.getClass().isArray())
        {
            T[] collectionTemplate = (T[]) expressionCandidate;
            Collection<T> newCollection = new ArrayList<T>();

            for (int i = 0; i < collectionTemplate.length; i++)
            {
                newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
            }
            // toArray yields an Object[], so a typed input array comes back as Object[] with the
            // same length and order.
            return (T) newCollection.toArray();
        }
        else if (expressionCandidate instanceof Collection<?>) 
        {
            Collection<T> collectionTemplate = (Collection<T>) expressionCandidate;
            Collection<T> newCollection = new ArrayList<T>();

            for (T object: collectionTemplate)
            {
                newCollection.add(evaluateExpressionCandidate(object, message));
            }
            return (T) newCollection;
        } 
        else if (expressionCandidate instanceof Map<?, ?>)
        {
            Map<T, T> mapTemplate = (Map<T, T>) expressionCandidate;
            // Keys and values are both evaluated into a new HashMap, so any ordering of the source
            // map is lost and keys that evaluate to equal values collapse into one entry.
            Map<T, T> newMap = new HashMap<T, T>();

            for (Map.Entry<T, T> entry: mapTemplate.entrySet()) 
            {
                newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
            }
            return (T) newMap;
        } 
        else if (expressionCandidate instanceof String[])
        {
            String[] stringArrayTemplate = (String[]) expressionCandidate;
            String[] newArray = new String[stringArrayTemplate.length];

            for (int i = 0; i < stringArrayTemplate.length; i++)
            {
                newArray[i] = evaluateExpressionCandidate(stringArrayTemplate[i], message);
            }
            return (T) newArray;
        }
        else if (expressionCandidate instanceof String)
        {
            T result;
            String expression = (String) expressionCandidate;
            // A string wrapped entirely in the delimiters is evaluated and may yield any object;
            // any other string is parsed, which substitutes each embedded expression into the text
            // and yields a String. For example "#[payload]" yields the payload object itself,
            // while "id-#[payload]" yields a string containing the payload text.
            if (expression.startsWith(patternInfo.getPrefix()) && expression.endsWith(patternInfo.getSuffix()))
            {
                result = (T) expressionManager.evaluate(expression, message);
            }
            else
            {
                result = (T) expressionManager.parse(expression, message);
            }

            // An expression yielding a whole message is unwrapped to its payload, so the connector
            // receives data rather than the message.
            if (result instanceof MuleMessage)
            {
                result = (T) ((MuleMessage) result).getPayload();

            }
            return result;
        }
        else
        {
            return expressionCandidate;
        }
    }

    private <U, V> V transformArgument (U arg, Class<V> type)
    throws TransformerException, IllegalAccessException, InstantiationException
    {
        // Null stays null. For an array class type, each element is converted to its component
        // type and stored in a new typed array of the same length.
        if (arg == null)
        {
            return null;
        }
        // Element-wise conversion happens only when both the value and the target are arrays; for
        // example an Object[] holding "a" aimed at String[] becomes a new String[1] whose element
        // passes through this same method.
        if (arg.getClass().isArray() && type.isArray()) 
        {
            U[] collection = (U[]) arg;
            java.lang.Object newCollection = Array.newInstance(type.getComponentType(), collection.length);
            for(int i = 0; i< collection.length; i++)
            {
                Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
            }
            return (V) newCollection;
        } 
        else if (!type.isAssignableFrom(arg.getClass()))
        {
            DataType<?> source = DataTypeFactory.create(arg.getClass());
            DataType<V> target = DataTypeFactory.create(type);
            Transformer transformer = muleContext.getRegistry().lookupTransformer(source, target);
            return (V) transformer.transform(arg);
        }
        else
        {
            // An assignable value is returned as the same reference.
            return (V) arg;
        }
    }

    /**
     * Converts each element of a List to the given type into a new ArrayList in the same order;
     * the argument must be a List for the cast to hold.
     */
    private <U, V> List<V> transformList (U arg, Class<V> generic)
    throws TransformerException, InstantiationException, IllegalAccessException
    {
        List<?> collection = (List<?>) arg;

        List<V> newCollection = new ArrayList<V>();

        for (Object object: collection)
        {
            newCollection.add(transformArgument(object, generic));
        }
        return newCollection;
    }

    /**
     * Converts each key and each value separately into a new HashMap; keys that convert to equal
     * values keep only the last value put.
     */
    private <U, K, V> Map<K, V> transformMap (U arg, Class<K> genericKey, Class<V> genericObj)
    throws TransformerException, InstantiationException, IllegalAccessException
    {
        Map<?, ?> collection = (Map<?, ?>) arg;
        Map<K, V> newCollection = new HashMap<K, V>();
        java.lang.Object object;

        for (java.lang.Object key: collection.keySet())  
        {
            object = collection.get(key);
            newCollection.put(transformArgument(key, genericKey) , transformArgument(object , genericObj));
        }
        return newCollection;
    }

    /**
     * A returned MuleMessage becomes a new event carrying it; any other non-null result overwrites
     * the payload of the current message in place and the same event is returned; null yields a
     * new event whose message carries NullPayload.
     */
    protected MuleEvent createResultEvent(MuleEvent event, java.lang.Object result) throws MuleException
    {
        if (result instanceof MuleMessage)
        {
            return new DefaultMuleEvent((MuleMessage) result, event);
        }
        else if (result != null)
        {
            event.getMessage().applyTransformers(event,
                Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(
                    result))));
            return event;
        }
        else
        {
            return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
        }
    }


    @Override
 	public String toString() 
 	{
		// This text appears in the failed-to-invoke message built by process.
		return String.format("GetFulfillmentPreviewMessageProcessor [object=%s, methodName=getFulfillmentPreview]", object);
    }

    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }


    /**
     * Accepts any object, so configuration may supply a literal, an expression string or a
     * collection; evaluation and type conversion wait until process.
     */
    public void setAddress(java.lang.Object value) 
	{
  		this.address = value;
  	}

    public void setItems(java.lang.Object value) 
	{
  		this.items = value;
  	}

    public void setShippingSpeedCategories(java.lang.Object value) 
	{
  		this.shippingSpeedCategories = value;
  	}

    public void setOrderItemId(java.lang.Object value) 
	{
  		this.orderItemId = value;
  	}

    /**
     * Setting the connector here skips the registry lookup during initialise.
     */
    public void setObject(org.mule.module.fws.FWSCloudConnector object) 
	{
  		this.object = object;
  	}
}
