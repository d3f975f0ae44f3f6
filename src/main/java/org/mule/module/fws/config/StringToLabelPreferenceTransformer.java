/*
 * Maps an exact, case-sensitive constant name to LabelPreference through the shared enum
 * transformer.
 */
package org.mule.module.fws.config;

import org.mule.module.fws.api.LabelPreference;

public class StringToLabelPreferenceTransformer extends StringToEnumTransformer<LabelPreference> {

    public StringToLabelPreferenceTransformer() {
        super(LabelPreference.class);
    }
}
