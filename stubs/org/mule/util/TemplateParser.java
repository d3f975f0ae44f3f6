/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.util;

public class TemplateParser {

    private final PatternInfo style;

    private TemplateParser(PatternInfo style) {
        this.style = style;
    }

    /** Expressions written as #[...]. */
    public static TemplateParser createMuleStyleParser() {
        return new TemplateParser(new PatternInfo("#[", "]"));
    }

    public PatternInfo getStyle() {
        return style;
    }

    public static class PatternInfo {

        private final String prefix;
        private final String suffix;

        PatternInfo(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getSuffix() {
            return suffix;
        }
    }
}
