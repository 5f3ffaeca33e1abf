/*
 * A bean executor that checks nothing: each method returns at once and leaves the violation set as
 * it was, so callers can treat a class without constraints like any other. The test shows the
 * factory handing it out for Object and String.
 */
package com.quatemex.validator.executor.impl;

import com.quatemex.validator.engine.PathImpl;
import com.quatemex.validator.executor.BeanValidateExecutor;

import java.lang.reflect.Constructor;
import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * For classes with nothing to check: every method adds nothing.
 */
public class NopBeanValidatorExecutor implements BeanValidateExecutor
{
    @Override
    public <T> void validateBean(Object bean, PathImpl parent, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
    {
    }
    
    @Override
    public <T> void validateProperty(Object beanAfterMethodExecute, String fieldName, PathImpl parent, Set<ConstraintViolation<T>> violations, Class<?> group)
    {
    }
    
    @Override
    public <T> void validatePropertyValue(String propertyName, Object value, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
    {
    }
    
    @Override
    public <T> void validateConstrutor(Constructor<?> constructor, Object[] objects, PathImpl parent, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
    {
    }
}
