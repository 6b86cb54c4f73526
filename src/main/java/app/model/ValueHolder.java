/*
 * Holder that also acts as a Getter, exposing its held value through get.
 */
package app.model;

import value.Getter;

public interface ValueHolder extends Holder, Getter {

    Object get(
    );
}
