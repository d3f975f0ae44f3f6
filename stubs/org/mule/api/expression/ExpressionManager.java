/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.api.expression;

import org.mule.api.MuleMessage;
import org.mule.util.TemplateParser;

/** Evaluates #[payload] and #[header:NAME] (a message property; #[header:NAME?] gives null when it is absent). */
public class ExpressionManager {

    private final TemplateParser.PatternInfo style = TemplateParser.createMuleStyleParser().getStyle();

    public Object evaluate(String expression, MuleMessage message) {
        String inner = expression;
        if (inner.startsWith(style.getPrefix()) && inner.endsWith(style.getSuffix())) {
            inner = inner.substring(style.getPrefix().length(), inner.length() - style.getSuffix().length());
        }
        if (inner.equals("payload")) {
            return message.getPayload();
        }
        if (inner.startsWith("header:")) {
            String name = inner.substring("header:".length());
            boolean optional = name.endsWith("?");
            Object value = message.getProperty(optional ? name.substring(0, name.length() - 1) : name);
            if (value == null && !optional) {
                throw new IllegalArgumentException("Expression " + expression + ": the message has no property '" + name + "'");
            }
            return value;
        }
        // Any expression other than payload or header: fails in this stub, whereas Mule's
        // expression manager passes it to the evaluator registered for its prefix, such as xpath
        // or groovy.
        throw new IllegalArgumentException("Unsupported expression: " + expression);
    }

    /** Replaces each #[...] inside the text with its value. */
    public String parse(String template, MuleMessage message) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int start;
        while ((start = template.indexOf(style.getPrefix(), from)) >= 0) {
            int end = template.indexOf(style.getSuffix(), start);
            if (end < 0) {
                break;
            }
            end += style.getSuffix().length();
            text.append(template, from, start).append(evaluate(template.substring(start, end), message));
            from = end;
        }
        return text.append(template.substring(from)).toString();
    }
}
