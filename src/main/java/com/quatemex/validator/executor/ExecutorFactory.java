/*
 * Hands out validation executors and caches them, one BeanValidateExecutor per class and one
 * MethodValidatorExecutor per Method, each built once from the shared metadata store and fetchers
 * and then reused. A class with no constraint marker on the type or on any field gets a fresh
 * no-op executor, which is never cached. The factory passes itself into every executor it builds,
 * so cascading executors come back here for the executor of each nested value's runtime class.
 */
package com.quatemex.validator.executor;

import com.quatemex.baseutil.anno.AnnotationUtil;
import com.quatemex.baseutil.exception.JustThrowException;
import com.quatemex.baseutil.reflect.ReflectUtil;
import com.quatemex.validator.executor.impl.BeanValidateExecutorImpl;
import com.quatemex.validator.executor.impl.MethodValidatorExecutorImpl;
import com.quatemex.validator.executor.impl.NopBeanValidatorExecutor;
import com.quatemex.validator.metadata.AnnoRelConstraintMetaDataStore;
import com.quatemex.validator.paramnamefetcher.ParamNameFetcher;
import com.quatemex.validator.propertyfetcher.PropertyValueFetcherFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.validation.Constraint;
import javax.validation.Valid;

public class ExecutorFactory
{
    /**
     * Read only when a method executor is built, so replacing it through the setter leaves
     * executors already cached holding the earlier fetcher.
     */
    private ParamNameFetcher                    paramNameFetcher;
    /**
     * Read only while a bean executor is being built, where it makes the per-field fetchers;
     * cached executors keep the fetchers they were given.
     */
    private PropertyValueFetcherFactory         propertyValueFetcherFactory;
    private final AnnoRelConstraintMetaDataStore annoRelConstraintMetaDataStore;
    /**
     * Keyed by exact class, so a subclass gets its own executor built from its own fields rather
     * than sharing its parent's.
     */
    private final ConcurrentMap<Class<?>, BeanValidateExecutor>  beanValidatorStore   = new ConcurrentHashMap<Class<?>, BeanValidateExecutor>();
    private final ConcurrentMap<Method, MethodValidatorExecutor> methodValidatorStore = new ConcurrentHashMap<Method, MethodValidatorExecutor>();
    
    public ExecutorFactory(PropertyValueFetcherFactory propertyValueFetcherFactory, ParamNameFetcher paramNameFetcher, AnnoRelConstraintMetaDataStore annoRelConstraintMetaDataStore)
    {
        this.propertyValueFetcherFactory = propertyValueFetcherFactory;
        this.paramNameFetcher = paramNameFetcher;
        this.annoRelConstraintMetaDataStore = annoRelConstraintMetaDataStore;
    }
    
    public void setParamNameFetcher(ParamNameFetcher paramNameFetcher)
    {
        this.paramNameFetcher = paramNameFetcher;
    }
    
    public void setPropertyValueFetcherFactory(PropertyValueFetcherFactory propertyValueFetcherFactory)
    {
        this.propertyValueFetcherFactory = propertyValueFetcherFactory;
    }
    
    /**
     * Runs the cheap skip test first, so primitives, wrappers and classes without constraints
     * never enter the cache; any other class is built once on a miss and then reused.
     */
    public BeanValidateExecutor getInstance(Class<?> ckass)
    {
        if (notNeedValidate(ckass))
        {
            return new NopBeanValidatorExecutor();
        }
        BeanValidateExecutor beanValidator = beanValidatorStore.get(ckass);
        if (beanValidator == null)
        {
            beanValidator = new BeanValidateExecutorImpl(ckass, annoRelConstraintMetaDataStore, propertyValueFetcherFactory, this);
            // Two threads may both miss and both build; putIfAbsent keeps whichever arrived first,
            // and the other instance is dropped after the re-read below.
            beanValidatorStore.putIfAbsent(ckass, beanValidator);
            // 其他线程可能已先放入，重新读取以使用实际存储的实例
            beanValidator = beanValidatorStore.get(ckass);
        }
        return beanValidator;
    }
    
    /**
     * Returns true, meaning there is nothing to validate, for primitives, String, the eight
     * wrapper types, and any class where none of the checks below find a marker. It looks only one
     * level deep, at the class and its own fields, not at the fields' types.
     */
    boolean notNeedValidate(Class<?> ckass)
    {
        if (ckass.isPrimitive() || ckass == String.class || ckass == Integer.class || ckass == Long.class || ckass == Short.class || ckass == Double.class || ckass == Float.class || ckass == Boolean.class || ckass == Character.class || ckass == Byte.class)
        {
            return true;
        }
        else
        {
            AnnotationUtil annotationUtil = new AnnotationUtil();
            // A constraint on the class itself means class-level checks exist, so the fields need
            // not be examined.
            if (annotationUtil.isPresent(Constraint.class, ckass))
            {
                return false;
            }
            // 连这个类对象都没有约束标识注解，那么考虑一下该类的字段中是否有约束标识注解。包括级联注解
            for (Field field : ReflectUtil.getAllFields(ckass))
            {
                if (annotationUtil.isPresent(Constraint.class, field))
                {
                    return false;
                }
                // A @Valid field makes the class worth validating even with no constraints of its
                // own, because its value must be cascaded.
                if (field.isAnnotationPresent(Valid.class))
                {
                    return false;
                }
                // Finds container annotations whose simple name is List and whose value() is an
                // array of a constraint annotation type, such as
                // javax.validation.constraints.Size.List holding several Size entries. The name
                // test alone picks candidates, so any annotation called List is probed.
                for (Annotation annotation : field.getAnnotations())
                {
                    if (annotation.annotationType().getSimpleName().equals("List") == false)
                    {
                        continue;
                    }
                    else
                    {
                        try
                        {
                            // An annotation named List that has no value() element throws
                            // NoSuchMethodException and is skipped; any other reflective failure
                            // is rethrown unchecked.
                            Method valueMethod = annotation.annotationType().getMethod("value");
                            if (valueMethod.getReturnType().isArray() == false)
                            {
                                continue;
                            }
                            else
                            {
                                Class<?> componentType = valueMethod.getReturnType().getComponentType();
                                if (annotationUtil.isPresent(Constraint.class, componentType) == false)
                                {
                                    continue;
                                }
                                else
                                {
                                    return false;
                                }
                            }
                        }
                        catch (NoSuchMethodException e)
                        {
                            continue;
                        }
                        catch (Exception e)
                        {
                            throw new JustThrowException(e);
                        }
                    }
                }
            }
        }
        // Reached only after every field was checked without finding a constraint, a @Valid or a
        // constraint List.
        return true;
    }
    
    /**
     * Unlike getInstance there is no skip test: every method gets a cached executor, built with
     * the parameter-name fetcher in place at the first request.
     */
    public MethodValidatorExecutor getInstace(Method method)
    {
        MethodValidatorExecutor validator = methodValidatorStore.get(method);
        if (validator == null)
        {
            validator = new MethodValidatorExecutorImpl(method, this, annoRelConstraintMetaDataStore, paramNameFetcher);
            methodValidatorStore.putIfAbsent(method, validator);
            // 其他线程可能已先放入，重新读取以使用实际存储的实例
            validator = methodValidatorStore.get(method);
        }
        return validator;
    }
}
