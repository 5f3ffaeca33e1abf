/*
 * Validates a method's argument array against the constraints annotated on its parameters and
 * reports each failure under that parameter's path. Parameters marked @Valid are also passed to
 * the bean executor. The constructor turns each parameter's annotations into constraint metadata
 * through the shared store, so validate only filters by group and runs the prepared validators.
 * The arrays are indexed by parameter position, so callers must pass arguments in the same order.
 */
package com.quatemex.validator.executor.impl;

import com.quatemex.validator.engine.ConstraintViolationImpl;
import com.quatemex.validator.engine.PathImpl;
import com.quatemex.validator.executor.ExecutorFactory;
import com.quatemex.validator.executor.MethodValidatorExecutor;
import com.quatemex.validator.metadata.AnnoRelConstraintMetaDataStore;
import com.quatemex.validator.metadata.ConstraintMetaData;
import com.quatemex.validator.paramnamefetcher.ParamNameFetcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintViolation;
import javax.validation.Valid;

/**
 * Each parameter's constraints, cascade flag and path are worked out once in the constructor; a
 * parameter's path is the method name plus the parameter name.
 */
public class MethodValidatorExecutorImpl implements MethodValidatorExecutor
{
    private final ConstraintMetaData[][] paramConstraints;
    private final boolean[]              paramCascades;
    private final PathImpl[]             paramPaths;
    private final ExecutorFactory        executorFactory;
    
    public MethodValidatorExecutorImpl(Method method, ExecutorFactory executorFactory, AnnoRelConstraintMetaDataStore annoRelConstraintMetaDataStore, ParamNameFetcher paramNameFetcher)
    {
        this.executorFactory = executorFactory;
        // One annotation array per parameter, empty where a parameter has none, so the loop below
        // covers every parameter.
        Annotation[][] annotations = method.getParameterAnnotations();
        String[] names = paramNameFetcher.paramNames(method);
        PathImpl methodPath = new PathImpl(null, method.getName());
        paramConstraints = new ConstraintMetaData[annotations.length][];
        paramCascades = new boolean[annotations.length];
        paramPaths = new PathImpl[annotations.length];
        for (int i = 0; i < annotations.length; i++)
        {
            List<ConstraintMetaData> list = new ArrayList<ConstraintMetaData>();
            for (Annotation annotation : annotations[i])
            {
                // The store returns one entry for a constraint, one per element for a container of
                // constraints, and none for other annotations such as @Valid.
                for (ConstraintMetaData constraintMetaData : annoRelConstraintMetaDataStore.relevanceConstraintMetaDatas(annotation))
                {
                    list.add(constraintMetaData);
                }
                // The OR keeps the flag true once any annotation of the parameter is @Valid.
                paramCascades[i] |= annotation.annotationType() == Valid.class;
            }
            paramConstraints[i] = list.toArray(new ConstraintMetaData[list.size()]);
            // Each path hangs under the method's own node, so toString gives register.name or
            // register.arg0.
            paramPaths[i] = new PathImpl(methodPath, names[i]);
        }
    }
    
    @Override
    public void validate(Object[] params, Set<ConstraintViolation<Method>> constraintViolations, Class<?> group)
    {
        // The loop runs over the arguments given; more arguments than parameters would index past
        // these arrays.
        for (int i = 0; i < params.length; i++)
        {
            for (ConstraintMetaData each : paramConstraints[i])
            {
                if (!each.hasGroup(group))
                {
                    continue;
                }
                for (ConstraintValidator<?, ?> constraintValidator : each.constraintValidators())
                {
                    // Validators get a null context; each validator that fails adds its own
                    // violation for this argument.
                    if (!((ConstraintValidator<Annotation, Object>) constraintValidator).isValid(params[i], null))
                    {
                        constraintViolations.add(new ConstraintViolationImpl<Method>(each.message(), each.messageTemplate(), paramPaths[i], params[i], null));
                    }
                }
            }
            // Null arguments are not cascaded. The runtime class picks the executor, and the
            // parameter path becomes the parent, so a nested field reads as method.param.field.
            if (paramCascades[i] && params[i] != null)
            {
                executorFactory.getInstance(params[i].getClass()).validateBean(params[i], paramPaths[i], constraintViolations, group);
            }
        }
    }
}
