/*
 * Runtime marker naming the topic a MessageHandler bean receives, read when beans are registered.
 */
package top.ixbevia.mq.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageListener {
    String topic();
}
