package com.velrivel.steploader;

/** Stand-in for the step loader's base of a step: the loader calls process with a command. */
public abstract class AbstractStep<T> {
	private final String name;

	protected AbstractStep(String name) {
		this.name = name;
	}

	public abstract int process(String stepParameter);
}
