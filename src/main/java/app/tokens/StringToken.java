/*
 * Wraps a non-null string as an immutable Token; copy builds a new equal instance, and equality
 * and hashing follow the wrapped string, so equal tokens land together in hash sets and maps.
 */
package app.tokens;

import java.util.regex.Pattern;

public class StringToken implements Token {
    public static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    public static final Pattern COMMA_PATTERN = Pattern.compile(",");

    public final String value;

    @Override
    public Token copy() {
        return new StringToken(this.value);
    }

    @Override
    public String toString() {
        return value;
    }

    public StringToken(String value) {
        if (value == null)
            throw new IllegalArgumentException();

        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * Strips every space from the query, splits it on commas and matches the value exactly against
     * each part; e.g. "a, b" becomes "a,b", so value "b" matches but "B" or "a,b" do not.
     */
    @Override
    public boolean containsToken(String token) {
        token = SPACE_PATTERN.matcher(token).replaceAll("");

        for (String elem : COMMA_PATTERN.split(token)) {
            if (this.value.equals(elem))
                return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class check, so a subclass instance never equals a StringToken.
        if (obj == null || StringToken.class != obj.getClass()) return false;

        StringToken that = (StringToken) obj;

        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
