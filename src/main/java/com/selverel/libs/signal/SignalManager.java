package com.selverel.libs.signal;

import java.util.ArrayList;
import java.util.List;

/** Sends named signals to the listeners registered for all signals. */
public class SignalManager {

    public interface SignalListener {
        void onSignal(Object signaler, Comparable<?> signalName, Object[] params);
    }

    private final List<SignalListener> mListeners = new ArrayList<SignalListener>();

    /** Subscribes the listener to every signal (once, however often it is registered). */
    public void registerAll(SignalListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** Calls every listener, in registration order; listeners may register others meanwhile. */
    public void send(Object signaler, Comparable<?> signalName, Object... params) {
        for (SignalListener listener : new ArrayList<SignalListener>(mListeners)) {
            listener.onSignal(signaler, signalName, params);
        }
    }

    /** A signal parameter as an int: a Number's intValue, a numeric String parsed, else 0. */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
