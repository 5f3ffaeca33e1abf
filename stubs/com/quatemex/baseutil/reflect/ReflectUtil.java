// Stand-in for the com.quatemex.baseutil library: holds only the members this project calls.
package com.quatemex.baseutil.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReflectUtil
{
    /**
     * The declared fields of the class and of each of its superclasses.
     */
    public static List<Field> getAllFields(Class<?> ckass)
    {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> each = ckass; each != null; each = each.getSuperclass())
        {
            Collections.addAll(fields, each.getDeclaredFields());
        }
        return fields;
    }
}
