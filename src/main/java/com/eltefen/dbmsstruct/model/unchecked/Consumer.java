package com.eltefen.dbmsstruct.model.unchecked;

/**
 * Consumer whose body may throw any exception; it is rethrown wrapped in a RuntimeException.
 */
@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T> {
    void acceptImpl(T item) throws Throwable;

    @Override
    default void accept(T item) {
        try {
            acceptImpl(item);
        } catch (Throwable e) {
            // Errors and unchecked exceptions get wrapped too; the original is only reachable
            // through getCause().
            throw new RuntimeException(e);
        }
    }
}
