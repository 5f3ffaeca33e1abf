/*
 * Wraps a Field in a fetcher that reads it from any bean passed in, with access opened once when
 * the fetcher is made.
 */
package com.quatemex.validator.propertyfetcher;

import com.quatemex.baseutil.exception.JustThrowException;

import java.lang.reflect.Field;

/**
 * Gives fetchers that read a field by reflection, private fields included.
 */
public class PropertyValueFetcherFactory
{
    public PropertyValueFetcher getInstance(final Field field)
    {
        field.setAccessible(true);
        return new PropertyValueFetcher()
        {
            @Override
            public Object value(Object bean)
            {
                try
                {
                    // A bean that is not an instance of the field's class throws
                    // IllegalArgumentException, which passes through unwrapped.
                    return field.get(bean);
                }
                catch (IllegalAccessException e)
                {
                    throw new JustThrowException(e);
                }
            }
        };
    }
}
