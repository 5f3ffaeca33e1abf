package com.quatemex.validator.propertyfetcher;

/**
 * Reads one property's value from a bean.
 */
public interface PropertyValueFetcher
{
    public Object value(Object bean);
}
