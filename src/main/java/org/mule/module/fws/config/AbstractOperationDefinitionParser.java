package org.mule.module.fws.config;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Builds an operation element's message processor. "name" names the bean; "config-ref" sets the
 * processor's connector (its object) to the named fws:config; any other attribute ending in -ref
 * sets the property before the suffix to the named bean; every other attribute sets the property
 * of its name to its text, which may hold expressions.
 */
public abstract class AbstractOperationDefinitionParser extends AbstractBeanDefinitionParser {

    private static final String REF_SUFFIX = "-ref";

    private final Class<?> messageProcessorClass;

    protected AbstractOperationDefinitionParser(Class<?> messageProcessorClass) {
        this.messageProcessorClass = messageProcessorClass;
    }

    @Override
    protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(messageProcessorClass);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String name = attribute.getLocalName();
            if (attribute.getNamespaceURI() != null || name.equals("name")) {
                continue;
            }
            if (name.equals("config-ref")) {
                builder.addPropertyReference("object", attribute.getValue());
            } else if (name.endsWith(REF_SUFFIX)) {
                builder.addPropertyReference(name.substring(0, name.length() - REF_SUFFIX.length()), attribute.getValue());
            } else {
                builder.addPropertyValue(name, attribute.getValue());
            }
        }
        return builder.getBeanDefinition();
    }

    @Override
    protected String resolveId(Element element, AbstractBeanDefinition definition, ParserContext parserContext) {
        String name = element.getAttribute("name");
        return name.isEmpty() ? parserContext.getReaderContext().generateBeanName(definition) : name;
    }
}
