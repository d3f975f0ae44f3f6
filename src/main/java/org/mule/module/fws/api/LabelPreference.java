package org.mule.module.fws.api;

/**
 * Who labels the items of an inbound shipment.
 */
public enum LabelPreference
{
    SELLER_LABEL, AMAZON_LABEL_ONLY, AMAZON_LABEL_PREFERRED
}
