package com.quatemex.validator.paramnamefetcher;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * Names a method's parameters: the real names where the classes were compiled with -parameters,
 * else arg0, arg1, ...
 */
public class ParamNameFetcher
{
    public String[] paramNames(Method method)
    {
        Parameter[] parameters = method.getParameters();
        String[] names = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            names[i] = parameters[i].getName();
        }
        return names;
    }
}
