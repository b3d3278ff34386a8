/*
 * Annotation carrying an optional column name that defaults to the empty string.
 */
package de.lorrazo.budgetbuddy.android.model;

public @interface DBColumn {

	String name() default "";
}
