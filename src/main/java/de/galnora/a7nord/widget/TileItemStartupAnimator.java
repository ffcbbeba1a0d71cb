/*
 * Declares no members and behaves exactly as the item animator it extends.
 */
package de.galnora.a7nord.widget;

@SuppressWarnings("NullableProblems")
public class TileItemStartupAnimator extends ExtendableItemAnimator {
}
