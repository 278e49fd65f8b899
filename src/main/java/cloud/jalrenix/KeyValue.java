/*
 * Holds one key and one value as public, mutable strings.
 */
package cloud.jalrenix;

public class KeyValue {

    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
