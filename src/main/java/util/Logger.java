/*
 * Prints a message to standard output with an "Error: " prefix.
 */
package util;

public final class Logger {

    public static void reportError(String message) {
        System.out.println("Error: " + message);
    }
}
