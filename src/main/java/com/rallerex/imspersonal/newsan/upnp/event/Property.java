package com.rallerex.imspersonal.newsan.upnp.event;

/**
 * The object describing an event property.
 *
 * String name The name of the property.
 * String value The value of the property.
 */

public class Property
{
    /**
     * Fields start empty and the setters store null as an empty string, so the getters never
     * return null.
     */
    private String name = "";
    private String value = "";

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param val the name to set; null is stored as an empty string
     */
    public void setName(String val)
    {
        this.name = val == null ? "" : val;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param val the value to set; null is stored as an empty string
     */
    public void setValue(String val)
    {
        this.value = val == null ? "" : val;
    }
}
