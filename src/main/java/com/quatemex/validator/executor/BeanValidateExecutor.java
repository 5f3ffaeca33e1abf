/*
 * Contract for validating one bean class in three ways: a whole bean, one named property read from
 * an instance, or a loose value for a named property. Each adds any ConstraintViolation found for
 * the given group to the caller's set, under the given parent path.
 */
package com.quatemex.validator.executor;

import com.quatemex.validator.engine.PathImpl;

import java.lang.reflect.Constructor;
import java.util.Set;

import javax.validation.ConstraintViolation;

public interface BeanValidateExecutor
{
    public <T> void validateBean(Object bean, PathImpl parent, Set<ConstraintViolation<T>> constraintViolations, Class<?> group);
    
    public <T> void validateProperty(Object beanAfterMethodExecute, String fieldName, PathImpl parent, Set<ConstraintViolation<T>> violations, Class<?> group);
    
    public <T> void validatePropertyValue(String propertyName, Object value, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group);
    
    public <T> void validateConstrutor(Constructor<?> constructor, Object[] objects, PathImpl parent, Set<ConstraintViolation<T>> constraintViolations, Class<?> group);
}
