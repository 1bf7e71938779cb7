/*
 * Holds either a result or an error fixed at creation, and each listener call checks which one.
 */
package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's task type (the result of an HMS Core call; the service is not rebuilt). The
 * stand-in's tasks are complete when handed out, and never canceled: each listener of the outcome
 * runs at once.
 */
public class Task<T> {
    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> ofResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> ofError(Exception error) {
        return new Task<>(null, error);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }

    /**
     * The canceled listener is dropped without being kept or called.
     */
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    public interface OnCanceledListener {
        void onCanceled();
    }
}
