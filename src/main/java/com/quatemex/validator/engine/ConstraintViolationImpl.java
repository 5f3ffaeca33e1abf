/*
 * Holds one failure as immutable values fixed by the constructor and returns them through the
 * standard accessors, so a violation can be passed around after validation ends.
 */
package com.quatemex.validator.engine;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

/**
 * A violation as the executors report it; the root bean, its class and the constraint descriptor
 * are not carried and answer null.
 */
public class ConstraintViolationImpl<T> implements ConstraintViolation<T>
{
    private final String   message;
    private final String   messageTemplate;
    /**
     * This node's toString gives the whole dotted path, such as register.name for a method
     * parameter.
     */
    private final PathImpl path;
    private final Object   invalidValue;
    /**
     * The object holding the failing value; parameter checks and validatePropertyValue pass null
     * here.
     */
    private final Object   leafBean;
    
    public ConstraintViolationImpl(String message, String messageTemplate, PathImpl path, Object invalidValue, Object leafBean)
    {
        this.message = message;
        this.messageTemplate = messageTemplate;
        this.path = path;
        this.invalidValue = invalidValue;
        this.leafBean = leafBean;
    }
    
    @Override
    public String getMessage()
    {
        return message;
    }
    
    @Override
    public String getMessageTemplate()
    {
        return messageTemplate;
    }
    
    @Override
    public T getRootBean()
    {
        return null;
    }
    
    @Override
    public Class<T> getRootBeanClass()
    {
        return null;
    }
    
    @Override
    public Object getLeafBean()
    {
        return leafBean;
    }
    
    @Override
    public Path getPropertyPath()
    {
        return path;
    }
    
    @Override
    public Object getInvalidValue()
    {
        return invalidValue;
    }
    
    @Override
    public ConstraintDescriptor<?> getConstraintDescriptor()
    {
        return null;
    }
}
