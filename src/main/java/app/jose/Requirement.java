/*
 * Three named levels, declared in the order REQUIRED, RECOMMENDED, OPTIONAL.
 */
package app.jose;

public enum Requirement {
	REQUIRED, RECOMMENDED, OPTIONAL
}
