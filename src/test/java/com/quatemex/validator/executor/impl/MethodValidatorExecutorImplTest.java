/*
 * Checks that validating a method's arguments reports each broken parameter constraint and
 * cascades into the argument marked @Valid. It builds an ExecutorFactory from a value fetcher
 * factory, a parameter name fetcher and the constraint metadata store. It then runs the executor
 * for register twice with the Default group, once on failing arguments and once on passing ones.
 */
package com.quatemex.validator.executor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatemex.validator.executor.ExecutorFactory;
import com.quatemex.validator.executor.impl.BeanValidateExecutorImplTest.Item;
import com.quatemex.validator.metadata.AnnoRelConstraintMetaDataStore;
import com.quatemex.validator.paramnamefetcher.ParamNameFetcher;
import com.quatemex.validator.propertyfetcher.PropertyValueFetcherFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.groups.Default;

import org.junit.Test;

public class MethodValidatorExecutorImplTest
{
    /**
     * The body is empty because only the parameter annotations and names are read, through
     * reflection.
     */
    public void register(@NotNull String name, @Min(18) int age, @Valid Item user)
    {
    }
    
    @Test
    public void argumentsAreCheckedAndCascaded() throws Exception
    {
        ExecutorFactory factory = new ExecutorFactory(new PropertyValueFetcherFactory(), new ParamNameFetcher(), new AnnoRelConstraintMetaDataStore());
        Method register = getClass().getMethod("register", String.class, int.class, Item.class);
        Set<ConstraintViolation<Method>> violations = new HashSet<ConstraintViolation<Method>>();
        // Arguments go in parameter order: null breaks @NotNull and 12 is below 18. The expected
        // paths show that a fresh Item fails on its name once the check cascades into it.
        factory.getInstace(register).validate(new Object[] {null, 12, new Item()}, violations, Default.class);
        Set<String> paths = new HashSet<String>();
        for (ConstraintViolation<Method> each : violations)
        {
            paths.add(each.getPropertyPath().toString());
        }
        // Each path joins the method name, the parameter name and, for cascaded checks, the nested
        // property, so parameter names must be known at run time.
        assertEquals(new HashSet<String>(Arrays.asList("register.name", "register.age", "register.user.name")), paths);
        
        Item user = new Item();
        user.name = "ann";
        // The set is reused and validate adds to it, so it must be emptied first.
        violations.clear();
        // 18 passes because the @Min bound is inclusive.
        factory.getInstace(register).validate(new Object[] {"ann", 18, user}, violations, Default.class);
        assertTrue(violations.isEmpty());
    }
}
