package com.miravex.infocamp.utils;

import java.util.Map;

/**
 * What a caller of {@link API#reqURL} does with the answer: onFinish gets the parsed JSON object
 * (status "success" or "error" inside), onFailure a message when no answer could be had or read.
 * Both are called on the main thread.
 */
public interface ApiHandler {
    void onFinish(Map<String, Object> result);

    void onFailure(String error);
}
