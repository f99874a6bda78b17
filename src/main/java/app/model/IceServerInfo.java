/*
 * Holds a city, country and street as plain strings.
 */
package app.model;

import java.io.Serializable;

public class IceServerInfo extends BaseModel implements Serializable {

    public String city;
    public String country;
    public String street;
}
