package ethernet;

import java.util.ResourceBundle;

/**
 * The texts of the program, from the resource bundle loaded by getResourceBundle. A missing key
 * (or no bundle) gives the key between asterisks, which ChangeConfig tests for.
 */
public class Resources {
    private static Resources resource = new Resources();
    private static ResourceBundle bundle;

    public static Resources getResource() {
        return resource;
    }

    public ResourceBundle getResourceBundle(String name) {
        bundle = ResourceBundle.getBundle(name);
        return bundle;
    }

    public static String getString(String key) {
        if (bundle != null && bundle.containsKey(key))
            return bundle.getString(key);
        return "*****" + key + "*****";
    }
}
