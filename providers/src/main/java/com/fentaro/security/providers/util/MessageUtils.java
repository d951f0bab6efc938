/*
 * Loads casmessages.properties once, when the class loads, and formats its entries by key with
 * MessageFormat.
 */
package com.fentaro.security.providers.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * User-facing messages from casmessages.properties; {0}, {1}, ... take the arguments.
 */
public class MessageUtils {
    private static final Properties MESSAGES = new Properties();

    static {
        // If the resource cannot be read, class loading stops with ExceptionInInitializerError, so
        // getMessage never runs on an empty table.
        try (InputStream in = MessageUtils.class.getClassLoader().getResourceAsStream("casmessages.properties")) {
            MESSAGES.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** An unknown key is its own message. */
    public String getMessage(String key, String[] args) {
        // MessageFormat treats single quotes in the stored texts as escapes; with null args,
        // placeholders stay as written.
        return MessageFormat.format(MESSAGES.getProperty(key, key), (Object[]) args);
    }
}
