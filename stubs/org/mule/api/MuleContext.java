/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.registry.MuleRegistry;
import org.mule.config.i18n.Message;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.util.PropertyPlaceholderHelper;

public class MuleContext {

    static final String BOOTSTRAP = "META-INF/services/org/mule/config/registry-bootstrap.properties";

    private final MuleRegistry registry;
    private final ExpressionManager expressionManager = new ExpressionManager();

    private MuleContext(DefaultListableBeanFactory beans) {
        this.registry = new MuleRegistry(beans);
    }

    public MuleRegistry getRegistry() {
        return registry;
    }

    public ExpressionManager getExpressionManager() {
        return expressionManager;
    }

    /**
     * The host's part: registers the objects listed in every registry-bootstrap.properties on the
     * classpath, reads the XML configs through Spring (namespace handlers from spring.handlers,
     * schemas from spring.schemas, the documents validated), fills in ${name} and ${name:default}
     * from the system properties, gives each MuleContextAware bean the context and then
     * initialises each Initialisable bean. A location is a Spring resource ("classpath:…" or
     * "file:…").
     */
    public static MuleContext start(String... configLocations) throws MuleException {
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        MuleContext context = new MuleContext(beans);
        try {
            for (URL url : Collections.list(MuleContext.class.getClassLoader().getResources(BOOTSTRAP))) {
                Properties objects = new Properties();
                try (InputStream in = url.openStream()) {
                    objects.load(in);
                }
                for (String key : objects.stringPropertyNames()) {
                    context.registry.registerObject(key, Class.forName(objects.getProperty(key).trim()).getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new MuleException(new Message("Cannot load the registry bootstrap: " + e), e);
        }
        new XmlBeanDefinitionReader(beans).loadBeanDefinitions(configLocations);
        PropertyPlaceholderHelper placeholders = new PropertyPlaceholderHelper("${", "}", ":", null, false);
        BeanDefinitionVisitor systemProperties = new BeanDefinitionVisitor(text -> placeholders.replacePlaceholders(text, System.getProperties()));
        for (String name : beans.getBeanDefinitionNames()) {
            systemProperties.visitBeanDefinition(beans.getBeanDefinition(name));
        }
        beans.preInstantiateSingletons();
        for (MuleContextAware aware : beans.getBeansOfType(MuleContextAware.class).values()) {
            aware.setMuleContext(context);
        }
        for (Initialisable initialisable : beans.getBeansOfType(Initialisable.class).values()) {
            initialisable.initialise();
        }
        return context;
    }
}
