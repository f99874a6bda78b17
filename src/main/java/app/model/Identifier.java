/*
 * Pairs an external string id with a numeric id.
 */
package app.model;

import java.io.Serializable;

public class Identifier extends BaseModel implements Serializable {

    public String externalId;
    public Long numericId;
}
