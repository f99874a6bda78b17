package app.tokens;

/**
 * A value that can be copied and matched against a comma-separated list of tokens.
 */
public interface Token {

    Token copy();

    String getValue();

    /** True when this token's value is one of the comma-separated entries of the given text. */
    boolean containsToken(String token);
}
