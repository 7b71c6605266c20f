package com.dratetro.app.android.dratetro.core.data.model;

/**
 * A backend answer read by Gson: whether it succeeded and what it carries.
 *
 * @param <T> type of the carried response
 */
public class JsonResponse<T> {
    private boolean success;
    private T response;

    public boolean isSuccess() {
        return success;
    }

    public T getResponse() {
        return response;
    }
}
