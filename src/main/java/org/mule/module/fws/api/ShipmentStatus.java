package org.mule.module.fws.api;

/**
 * The status of an inbound shipment.
 */
public enum ShipmentStatus
{
    WORKING, SHIPPED, IN_TRANSIT, DELIVERED, CHECKED_IN, RECEIVING, CLOSED, CANCELLED, DELETED, ERROR
}
