/*
 * Exposes the connector's inventory service status call as a Mule message processor. During
 * initialise it keeps the connector given through setObject or, if none was given, finds one in
 * the Mule registry or creates and registers one, and it caches the context's expression manager.
 * Each process call asks the connector for the status with no arguments and places the result in
 * the outgoing event. Helper methods evaluate Mule expressions against the current message and
 * convert values to a target type through registry transformers. setMuleContext has to run before
 * initialise, which reads the context.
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

public class GetInventoryServiceStatusMessageProcessor implements MessageProcessor, Initialisable, MuleContextAware {

  protected final transient Log logger = LogFactory.getLog(getClass());
  /**
   * Connector that process calls; when setObject leaves it null, initialise fills it from the
   * registry.
   */
  protected FWSCloudConnector object;
  /**
   * Prefix and suffix of Mule-style expressions, used to tell a string that is wholly one
   * expression from text with embedded expressions.
   */
  protected TemplateParser.PatternInfo patternInfo = TemplateParser.createMuleStyleParser().getStyle();
  /**
   * Set only in initialise, so expression evaluation works only after initialisation.
   */
  protected ExpressionManager expressionManager;
  protected MuleContext muleContext;
  
  /**
   * An injected connector is kept as is; only a null one triggers the registry lookup.
   */
  public void initialise() throws InitialisationException {
    if (this.object == null) {
      lookupObjectInstance();
    }
    this.expressionManager = this.muleContext.getExpressionManager();
  }
  
  /**
   * If the registry holds more than one connector, lookupObject throws and initialisation fails.
   * If it holds none, a new connector is built and registered under its class name, so later
   * processors that look it up share the same instance.
   */
  protected void lookupObjectInstance() throws InitialisationException {
    try {
      this.object = this.muleContext.getRegistry().lookupObject(FWSCloudConnector.class);
    } catch (RegistrationException e) {
      throw new InitialisationException(CoreMessages.initialisationFailure(String.format("Multiple instances of '%s' were found in the registry so you need to configure a specific instance", FWSCloudConnector.class)), this);
    }
    if (this.object == null) {
      try {
        this.object = new FWSCloudConnector();
        this.muleContext.getRegistry().registerObject("org.mule.module.fws.FWSCloudConnector", this.object);
      } catch (RegistrationException e) {
        throw new InitialisationException(CoreMessages.initialisationFailure("Cannot create a new instance of 'org.mule.module.fws.FWSCloudConnector'"), this);
      }
    }
  }
  
/**
 * The incoming payload is not used as input. Any exception from the connector or from building the
 * result is wrapped in a MessagingException that names the connector.
 */
public MuleEvent process(MuleEvent event) throws MuleException {
    MuleEvent resultEvent = event;
    
    try {
      Object result = this.object.getInventoryServiceStatus();
      resultEvent = createResultEvent(event, result);
    }
    catch (Exception e) {
      throw new MessagingException(CoreMessages.failedToInvoke(this.object.toString()), event, e);
    }
    
    return resultEvent;
  }

  /**
   * Evaluates a template against the event's message and converts the result to type. All three
   * conversion failures become a MessagingException tied to the event.
   */
  protected <U, V> V evaluateArgument(MuleEvent event, U template, Class<V> type) throws MessagingException {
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
   * Walks arrays, collections and maps recursively, evaluating each element, key and value;
   * anything that is neither a string nor a container comes back unchanged. Arrays come back as
   * Object[] and maps as HashMap, so map iteration order is not kept.
   */
  protected <T> T evaluateExpressionCandidate(T expressionCandidate, MuleMessage message) throws TransformerException {
    if (expressionCandidate.getClass().isArray()) {
      Object[] collectionTemplate = (Object[])expressionCandidate;
      Collection<Object> newCollection = new ArrayList<Object>();
      for (int i=0;i < collectionTemplate.length;i++) {
        newCollection.add(evaluateExpressionCandidate(collectionTemplate[i], message));
      }
      return (T)newCollection.toArray();
    } else if (expressionCandidate instanceof Collection) {
      Collection<? extends Object> collectionTemplate = (Collection<? extends Object>)expressionCandidate;
      Collection<Object> newCollection = new ArrayList<Object>();
      for (Object object : collectionTemplate) {
        newCollection.add(evaluateExpressionCandidate(object, message));
      }
      return (T)newCollection;
    } else if (expressionCandidate instanceof Map) {
      Map<Object, Object> mapTemplate = (Map<Object, Object>)expressionCandidate;
      Map<Object, Object> newMap = new HashMap<Object, Object>();
      for (Map.Entry<Object, Object> entry : mapTemplate.entrySet()) {
        newMap.put(evaluateExpressionCandidate(entry.getKey(), message), evaluateExpressionCandidate(entry.getValue(), message));
      }
      return (T)newMap;
    } else if (expressionCandidate instanceof String[]) {
      String[] stringArrayTemplate = (String[])expressionCandidate;
      Object[] newArray = new String[stringArrayTemplate.length];
      for (int i = 0; i < stringArrayTemplate.length; i++) {
        newArray[i] = evaluateExpressionCandidate(stringArrayTemplate[i], message);
      }
      return (T)newArray;
    } else {
      // A string that starts with the prefix and ends with the suffix is evaluated to whatever
      // object the expression yields; any other string goes through parse, which replaces embedded
      // expressions and yields text. A MuleMessage result is replaced by its payload.
      if (expressionCandidate instanceof String) {
        String expression = (String)expressionCandidate;
        
        T arg;
        if (expression.startsWith(this.patternInfo.getPrefix()) && expression.endsWith(this.patternInfo.getSuffix())) {
          arg = (T)this.expressionManager.evaluate(expression, message);
        } else {
          arg = (T)this.expressionManager.parse(expression, message);
        }
        if ((arg instanceof MuleMessage)) {
          arg = (T)((MuleMessage)arg).getPayload();
        }
        return arg;
      }
      return expressionCandidate;
    }
  }
  
  @SuppressWarnings("unchecked")
  private <U, V> V transformArgument(U arg, Class<V> type) throws TransformerException, IllegalAccessException, InstantiationException {
    // For an array argument, builds a new array of type's component type and converts each element
    // recursively; for example, an Object[] of two values with type String[] becomes a String[] of
    // length two.
    if (arg.getClass().isArray()) {
      Object[] collection = (Object[])arg;
      Object newCollection = Array.newInstance(type.getComponentType(), collection.length);
      
      for (int i=0;i < collection.length;i++) {
        Array.set(newCollection, i, transformArgument(collection[i], type.getComponentType()));
      }
      return (V)newCollection;
    }
    
    // Values already assignable to type pass through; otherwise the registry supplies a
    // transformer from the value's class to type, for example from Integer to String.
    if (!type.isAssignableFrom(arg.getClass())) {
      DataType<?> source = DataTypeFactory.create(arg.getClass());
      DataType<?> target = DataTypeFactory.create(type);
      
      Transformer t = this.muleContext.getRegistry().lookupTransformer(source, target);
      return (V)t.transform(arg);
    }
    
    return (V)arg;
  }
  
  @SuppressWarnings("unchecked")
  private <U, V> List<V> transformList(U arg, Class<V> generic) throws TransformerException, InstantiationException, IllegalAccessException {
    List<?> collection = (List<?>)arg;
    List<V> newCollection = new ArrayList<V>();
    for (Object object : collection) {
      newCollection.add(transformArgument(object, generic));
    }
    return newCollection;
  }
  
  @SuppressWarnings("unchecked")
  private <U, K, V> Map<K, V> transformMap(U arg, Class<K> genericKey, Class<V> genericObj) throws TransformerException, InstantiationException, IllegalAccessException {
    Map<?, ?> collection = (Map<?, ?>)arg;
    Map<K, V> newCollection = new HashMap<K, V>();
    for (Object key : collection.keySet()) {
      Object object = collection.get(key);
      newCollection.put(transformArgument(key, genericKey), transformArgument(object, genericObj));
    }
    return newCollection;
  }
  
  /**
   * A MuleMessage result becomes the message of a new event; any other non-null result overwrites
   * the current message's payload, and the same event is returned; a null result yields a new
   * event carrying NullPayload.
   */
  protected MuleEvent createResultEvent(MuleEvent event, Object result) throws MuleException {
    if ((result instanceof MuleMessage)) {
      return new DefaultMuleEvent((MuleMessage)result, event);
    } else if (result != null) {
      event.getMessage().applyTransformers(event, Collections.singletonList(new TransformerTemplate(new TransformerTemplate.OverwitePayloadCallback(result))));
      return event;
    } else {
      return new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), event.getMuleContext()), event);
    }
  }
  
  public String toString() {
    return String.format("GetInventoryServiceStatusMessageProcessor [object=%s, methodName=getInventoryServiceStatus]", this.object);
  }
  
  public void setMuleContext(MuleContext context) {
    this.muleContext = context;
  }
  
  public void setObject(FWSCloudConnector object) {
    this.object = object;
  }
}
