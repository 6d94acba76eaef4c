package com.eltefen.dbmsstruct.model.unchecked;

/**
 * Function whose body may throw any exception; it is rethrown wrapped in a RuntimeException.
 */
@FunctionalInterface
public interface Function<T, R> extends java.util.function.Function<T, R> {
    R applyImpl(T item) throws Throwable;

    @Override
    default R apply(T item) {
        // Any Throwable, even an Error or RuntimeException, reaches callers only as the cause.
        try {
            return applyImpl(item);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
