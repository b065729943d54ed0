package com.elberex.core.data.api;

/**
 * The server's reply envelope: {"success": ..., "error": {"code": .., "message": .., "log": ..}}.
 * Exactly one of success and error is set.
 */
public class BaseElberexBean<S, E> {

    /**
     * These fields have no setters; the JSON parser fills them directly.
     */
    private S success;
    private Error<E> error;

    public S getSuccess() {
        return success;
    }

    public Error<E> getError() {
        return error;
    }

    public static class Error<E> {
        /**
         * 0 when the error object has no code.
         */
        private int code;
        private String message;
        private E log;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public E getLog() {
            return log;
        }
    }
}
