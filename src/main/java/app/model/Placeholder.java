/*
 * Serializable model type with no fields or methods of its own.
 */
package app.model;

import java.io.Serializable;

public class Placeholder extends BaseModel implements Serializable {
}
