/*
 * Reads named preferences from the Spring environment, so a property source added to it at runtime
 * is seen on the next call.
 */
package umun.core.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * System preferences, read from the Spring environment (application.properties, command line).
 */
@Service
public class SystemPrefService {

    @Autowired
    private Environment env;

    public String getValue(String name, String defaultValue) {
        return env.getProperty(name, defaultValue);
    }

    public boolean isSSL() {
        // An absent property, or any value other than a case-insensitive "true", gives false.
        return Boolean.parseBoolean(getValue("ssl", "false"));
    }
}
