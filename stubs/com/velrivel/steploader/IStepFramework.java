package com.velrivel.steploader;

import com.velrivel.util.CCTrcErrEx;

/** Stand-in for what the terminal's step loader hands a step it creates. */
public interface IStepFramework {
	CCTrcErrEx getTrc();
}
