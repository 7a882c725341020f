/*
 * After each bean is initialized, collects those that implement MessageHandler and carry
 * @MessageListener, keyed by topic, for the consumer scheduler to copy.
 */
package top.ixbevia.mq.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

import top.ixbevia.mq.annotation.MessageListener;

public class MessageHandlerRegistrar implements BeanPostProcessor {
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof MessageHandler) {
            MessageListener ann = bean.getClass().getAnnotation(MessageListener.class);
            if (ann != null) {
                // A second handler for the same topic replaces the first.
                handlers.put(ann.topic(), (MessageHandler) bean);
            }
        }
        return bean;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, MessageHandler> getHandlers() {
        return handlers;
    }
}
