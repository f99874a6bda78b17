/*
 * Orders Session objects by ascending endTime through its compareTo; a null endTime on the first
 * session throws NullPointerException.
 */
package app.broadcast.ui;

import java.util.Comparator;

import app.model.Session;

public class ItemIdComparator implements Comparator<Session> {

    public ItemIdComparator(ConferenceViewController parent) {

    }

    @Override
    public int compare(Session obj1, Session obj2) {
        return obj1.endTime.compareTo(obj2.endTime);
    }
}
