/*
 * Saved view state that carries, besides its parent's state, a map of named Bundles, so several
 * parts can store state under their own keys. Writing puts the parent state first, then the entry
 * count, the keys and the bundles. The private parcel constructor reads them back in that same
 * order and rebuilds the map.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
    /**
     * The loader-taking variant lets the parent state restore with the given class loader; the
     * plain variant passes null.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override public ExtendableSavedState createFromParcel(Parcel in) {
            return new ExtendableSavedState(in, null);
        }

        @Override public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable source) {
        super(source);
        states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states +
                "}";
    }

    @Override public void writeToParcel(Parcel destination, int flags) {
        super.writeToParcel(destination, flags);
        // Keys and values are split into two parallel arrays of length n, matched by index.
        final int n = states.size();
        destination.writeInt(n);
        String[] keys = new String[n];
        Bundle[] savedStates = new Bundle[n];
        for (int i = 0; i < n; i++) {
            keys[i] = states.keyAt(i);
            final Bundle nullableItem = states.valueAt(i);
            savedStates[i] = nullableItem;
        }
        destination.writeStringArray(keys);
        destination.writeTypedArray(savedStates, 0);
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // The count written first sizes both arrays, which readStringArray and readTypedArray need
        // to match what was written.
        int n = in.readInt();
        String[] keys = new String[n];
        in.readStringArray(keys);
        Bundle[] states = new Bundle[n];
        in.readTypedArray(states, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(n);
        for (int i = 0; i < n; i++) {
            this.states.put(keys[i], states[i]);
        }
    }
}
