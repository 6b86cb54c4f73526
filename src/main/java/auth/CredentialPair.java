/*
 * Holds a pair of strings, a key and a value, set once in the constructor and only read
 * afterwards.
 */
package auth;

public class CredentialPair {
    private String key;
    private String value;

    public CredentialPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
