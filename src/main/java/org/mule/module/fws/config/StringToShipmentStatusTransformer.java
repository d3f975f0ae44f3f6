/*
 * Maps an exact constant name to ShipmentStatus, so SHIPPED converts while Shipped is rejected.
 */
package org.mule.module.fws.config;

import org.mule.module.fws.api.ShipmentStatus;

public class StringToShipmentStatusTransformer extends StringToEnumTransformer<ShipmentStatus> {

    public StringToShipmentStatusTransformer() {
        super(ShipmentStatus.class);
    }
}
