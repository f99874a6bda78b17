/*
 * Two immutable ints held together; Serializable, so a pair can go through Java serialization.
 */
package app.broadcast.ui;

import java.io.Serializable;

public class IntPair implements Serializable {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
