/*
 * Empty serializable base class that the model classes extend; it adds no members.
 */
package app.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {

}
