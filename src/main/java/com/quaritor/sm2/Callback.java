/*
 * Defines a single-argument callback type plus one shared callback that ignores its argument,
 * reusable for any parameter type.
 */
package com.quaritor.sm2;

public abstract class Callback<TParam> {

    public abstract void call(TParam parameter);

    public static <T> Callback<T> none() {
        // One shared instance serves every T, because its call ignores the argument.
        return (Callback<T>) DO_NOTHING;
    }

    public static final Callback DO_NOTHING = new Callback<Object>() {

        @Override
        public void call(Object parameter) {
            // does nothing
        }
    };
}
