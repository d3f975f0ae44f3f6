/*
 * Runs one operation of a config the way the host would (stubs/, beside the host stand-in; see
 * README): loads the config through the host stand-in, builds a message whose properties are the
 * name=value arguments, runs the named processor with it and prints the payload it leaves, or
 * the error with a non-zero exit.
 * Usage: Run CONFIG.xml PROCESSOR-NAME [name=value ...]
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.processor.MessageProcessor;
import org.mule.transport.NullPayload;

public class Run {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: Run CONFIG.xml PROCESSOR-NAME [name=value ...]");
            System.exit(2);
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            properties.put(args[i].substring(0, Math.max(eq, 0)), args[i].substring(eq + 1));
        }
        try {
            MuleContext context = MuleContext.start("file:" + args[0]);
            Object processor = context.getRegistry().lookupObject(args[1]);
            if (!(processor instanceof MessageProcessor)) {
                throw new IllegalArgumentException("The config has no operation named " + args[1]);
            }
            DefaultMuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), properties, context), context);
            System.out.println(((MessageProcessor) processor).process(event).getMessage().getPayload());
        } catch (Exception e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.err.println(cause == e ? "Error: " + cause.getMessage() : "  caused by: " + cause.getMessage());
            }
            System.exit(1);
        }
    }
}
