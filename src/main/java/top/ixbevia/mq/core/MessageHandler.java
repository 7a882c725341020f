/*
 * Handles one payload; returning false or throwing counts as a failed attempt.
 */
package top.ixbevia.mq.core;

public interface MessageHandler {
    boolean process(String payload) throws Exception;
}
