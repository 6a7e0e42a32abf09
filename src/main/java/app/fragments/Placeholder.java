/*
 * Declares an empty public class with no fields or methods.
 */
package app.fragments;

public class Placeholder {
}
