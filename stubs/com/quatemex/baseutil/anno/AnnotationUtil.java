// Stand-in for the com.quatemex.baseutil library: holds only the members this project calls.
package com.quatemex.baseutil.anno;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.HashSet;
import java.util.Set;

public class AnnotationUtil
{
    /**
     * True when the element carries the annotation itself or through the annotations on its
     * annotations; each annotation type is looked at once, so cycles end.
     */
    public boolean isPresent(Class<? extends Annotation> type, AnnotatedElement element)
    {
        return isPresent(type, element, new HashSet<Class<?>>());
    }
    
    private boolean isPresent(Class<? extends Annotation> type, AnnotatedElement element, Set<Class<?>> seen)
    {
        for (Annotation annotation : element.getAnnotations())
        {
            Class<? extends Annotation> annotationType = annotation.annotationType();
            if (annotationType == type)
            {
                return true;
            }
            if (seen.add(annotationType) && isPresent(type, annotationType, seen))
            {
                return true;
            }
        }
        return false;
    }
}
