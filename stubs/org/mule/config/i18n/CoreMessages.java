/* Stand-in for the Mule 3 host (stubs/, see README): written from what the connector calls. */
package org.mule.config.i18n;

public class CoreMessages {

    public static Message failedToInvoke(String what) {
        return new Message("Failed to invoke " + what);
    }

    public static Message initialisationFailure(String what) {
        return new Message("Initialisation Failure: " + what);
    }

    public static Message transformFailed(String from, String to) {
        return new Message("Failed to transform from \"" + from + "\" to \"" + to + "\"");
    }
}
