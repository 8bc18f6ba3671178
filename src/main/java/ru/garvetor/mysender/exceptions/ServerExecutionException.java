/*
 * Checked exception that carries a growing list of Errors values: one may be given to the
 * constructor and more appended with addError, and callers read them all through getErrors.
 */
package ru.garvetor.mysender.exceptions;

import java.util.ArrayList;

import ru.garvetor.mysender.enums.Errors;

public class ServerExecutionException  extends Exception {
	private static final long serialVersionUID = -3385068819070063951L;
	/**
	 * Created empty with the instance, so the no-argument constructor yields zero errors rather
	 * than a null list.
	 */
	private ArrayList<Errors> errors = new ArrayList<Errors>();
	
	
	public ServerExecutionException(Errors error){
		getErrors().add(error);
	}

	public ServerExecutionException() {
	
	}

	/**
	 * @return the errors
	 */
	public ArrayList<Errors> getErrors() {
		return errors;
	}

	/**
	 * @param error the error to add
	 */
	public void addError(Errors error) {
		this.errors.add(error);
	}
	
	
	
}
