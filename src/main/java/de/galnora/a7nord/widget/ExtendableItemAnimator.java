package de.galnora.a7nord.widget;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * A concrete item animator for subclasses to extend. The library's DefaultItemAnimator does the
 * adding, removing, moving and changing animations.
 */
public class ExtendableItemAnimator extends DefaultItemAnimator {
}
