package com.galvivo.plugin;

/**
 * Implemented by the engine's subclass of HivePlugin: delivers an asynchronous result, as a JSON
 * message, to the engine object named targetObject.
 */
public interface ICallEngine {
    /**
     * message is the JSON text of a response that each caller builds with
     * HivePlugin.createResponse.
     */
    void callEngine(String targetObject, String message);
}
