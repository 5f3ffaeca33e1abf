package com.quatemex.validator.metadata;

import com.quatemex.baseutil.exception.JustThrowException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;

/**
 * Relates annotations to the constraints they stand for; one store serves every executor of a
 * factory, so what it finds is kept in a map shared across threads.
 */
public class AnnoRelConstraintMetaDataStore
{
    private static final ConstraintMetaData[]                     NONE  = new ConstraintMetaData[0];
    private final ConcurrentMap<Annotation, ConstraintMetaData[]> store = new ConcurrentHashMap<Annotation, ConstraintMetaData[]>();
    
    /**
     * One metadata for a constraint, one for each element of a container whose value() is an
     * array of constraints, and none for any other annotation.
     */
    public ConstraintMetaData[] relevanceConstraintMetaDatas(Annotation annotation)
    {
        ConstraintMetaData[] metaDatas = store.get(annotation);
        if (metaDatas == null)
        {
            store.putIfAbsent(annotation, find(annotation));
            metaDatas = store.get(annotation);
        }
        return metaDatas;
    }
    
    private ConstraintMetaData[] find(Annotation annotation)
    {
        Class<? extends Annotation> type = annotation.annotationType();
        Constraint constraint = type.getAnnotation(Constraint.class);
        if (constraint != null)
        {
            List<Class<? extends ConstraintValidator<?, ?>>> validatorClasses = new ArrayList<Class<? extends ConstraintValidator<?, ?>>>(Arrays.asList(constraint.validatedBy()));
            // The built-in constraints declare no validators of their own.
            if (BuiltInValidators.BY_CONSTRAINT.containsKey(type))
            {
                validatorClasses.add(BuiltInValidators.BY_CONSTRAINT.get(type));
            }
            return new ConstraintMetaData[] {new ConstraintMetaData(annotation, validatorClasses)};
        }
        try
        {
            Method valueMethod = type.getMethod("value");
            Class<?> componentType = valueMethod.getReturnType().getComponentType();
            if (componentType == null || componentType.isAnnotationPresent(Constraint.class) == false)
            {
                return NONE;
            }
            Annotation[] elements = (Annotation[]) valueMethod.invoke(annotation);
            ConstraintMetaData[] metaDatas = new ConstraintMetaData[elements.length];
            for (int i = 0; i < elements.length; i++)
            {
                metaDatas[i] = find(elements[i])[0];
            }
            return metaDatas;
        }
        catch (NoSuchMethodException e)
        {
            return NONE;
        }
        catch (Exception e)
        {
            throw new JustThrowException(e);
        }
    }
}
