/*
 * Checked exception with no fields or constructors of its own; its type alone is what callers
 * catch.
 */
package ru.garvetor.mysender.exceptions;

public class AbortUploadException extends Exception {
	private static final long serialVersionUID = 3888545903961413917L;

}
