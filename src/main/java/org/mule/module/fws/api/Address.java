/*
 * Holds the seven fields that FWSCloudConnector.address sends as prefix.Field form parameters,
 * such as DestinationAddress.PostalCode, for ship-from and destination addresses.
 */
package org.mule.module.fws.api;

/**
 * A postal address: where an inbound shipment comes from, or where an order goes.
 */
public class Address
{
    /**
     * Each field maps one to one onto a parameter named after it with a capital first letter, such
     * as StateOrProvinceCode; a field left null is not sent at all, so the second address line may
     * stay unset.
     */
    private String name;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String stateOrProvinceCode;
    private String countryCode;
    private String postalCode;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAddressLine1()
    {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1)
    {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2()
    {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2)
    {
        this.addressLine2 = addressLine2;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getStateOrProvinceCode()
    {
        return stateOrProvinceCode;
    }

    public void setStateOrProvinceCode(String stateOrProvinceCode)
    {
        this.stateOrProvinceCode = stateOrProvinceCode;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }
}
