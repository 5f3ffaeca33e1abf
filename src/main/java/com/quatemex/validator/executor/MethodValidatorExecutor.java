/*
 * Contract for checking one method's argument array and adding violations for the given group.
 */
package com.quatemex.validator.executor;

import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;

public interface MethodValidatorExecutor
{
    public void validate(Object[] params, Set<ConstraintViolation<Method>> constraintViolations, Class<?> group);
}
