/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.config.spring.handlers;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public abstract class AbstractPojoNamespaceHandler extends NamespaceHandlerSupport {

    /** The element becomes a bean of the class: "name" names it, every other attribute sets the property of its name. */
    protected void registerPojo(String elementName, Class<?> type) {
        registerBeanDefinitionParser(elementName, new AbstractBeanDefinitionParser() {

            @Override
            protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
                BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(type);
                NamedNodeMap attributes = element.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr attribute = (Attr) attributes.item(i);
                    if (attribute.getNamespaceURI() == null && !attribute.getLocalName().equals("name")) {
                        builder.addPropertyValue(attribute.getLocalName(), attribute.getValue());
                    }
                }
                return builder.getBeanDefinition();
            }

            @Override
            protected String resolveId(Element element, AbstractBeanDefinition definition, ParserContext parserContext) {
                String name = element.getAttribute("name");
                return name.isEmpty() ? parserContext.getReaderContext().generateBeanName(definition) : name;
            }
        });
    }

    protected void registerMuleBeanDefinitionParser(String elementName, BeanDefinitionParser parser) {
        registerBeanDefinitionParser(elementName, parser);
    }
}
