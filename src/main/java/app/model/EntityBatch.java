/*
 * Holds typed arrays of Like, Session, TimedRef, Account and User models plus an untyped others
 * array, which setItems never writes. Each setItems call replaces at most one typed array and
 * leaves the rest as they were.
 */
package app.model;

import java.io.Serializable;

public class EntityBatch extends BaseModel implements Serializable {
    public Like[] products;
    public Session[] rooms;
    public TimedRef[] sessions;
    public Account[] accounts;
    public User[] users;

    public Object[] others;

    // keeps at most the first 24 values in the array matching the type of the first value
    public void setItems(Object[] values) {
        // A null or empty input changes nothing.
        if (values != null && values.length > 0) {
            final int totalCount = values.length;
            // Example: 30 values give an array of 24, and 5 values give an array of 5.
            final int count = totalCount > 24 ? 24 : totalCount;
            // Types are tested in this order. A later value of a different type makes its cast
            // throw ClassCastException, and null values after the first are stored as null. A null
            // first value, or one of none of these types, sets nothing.
            if (values[0] instanceof Account) {
                final Account[] accounts = new Account[count];
                for (int i = 0; i < count; i++) {
                    accounts[i] = (Account) values[i];
                }
                this.accounts = accounts;

            } else if (values[0] instanceof TimedRef) {
                final TimedRef[] sessions = new TimedRef[count];
                for (int i = 0; i < count; i++) {
                    sessions[i] = (TimedRef) values[i];
                }
                this.sessions = sessions;

            } else if (values[0] instanceof Session) {
                final Session[] rooms = new Session[count];
                for (int i = 0; i < count; i++) {
                    rooms[i] = (Session) values[i];
                }
                this.rooms = rooms;

            } else if (values[0] instanceof User) {
                final User[] users = new User[count];
                for (int i = 0; i < count; i++) {
                    users[i] = (User) values[i];
                }
                this.users = users;

            } else if (values[0] instanceof Like) {
                final Like[] products = new Like[count];
                for (int i = 0; i < count; i++) {
                    products[i] = (Like) values[i];
                }
                this.products = products;
            }
        }
    }


}
