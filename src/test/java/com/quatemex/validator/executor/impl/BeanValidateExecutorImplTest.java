/*
 * Checks the bean executors the factory hands out. The tests cover field and class-level
 * constraints, cascades into beans, arrays, lists and maps, stopping on reference cycles, checks
 * of one property or bare value, and which classes get a no-op executor. Most tests compare the
 * set of printed paths, so order and duplicate paths do not matter.
 */
package com.quatemex.validator.executor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatemex.validator.executor.BeanValidateExecutor;
import com.quatemex.validator.executor.ExecutorFactory;
import com.quatemex.validator.metadata.AnnoRelConstraintMetaDataStore;
import com.quatemex.validator.paramnamefetcher.ParamNameFetcher;
import com.quatemex.validator.propertyfetcher.PropertyValueFetcherFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Payload;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.groups.Default;

import org.junit.Test;

public class BeanValidateExecutorImplTest
{
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own factory.
     */
    private final ExecutorFactory factory = new ExecutorFactory(new PropertyValueFetcherFactory(), new ParamNameFetcher(), new AnnoRelConstraintMetaDataStore());
    
    /**
     * Runtime retention lets reflection see the annotation. message, groups and payload are the
     * attributes ConstraintMetaData reads, and empty groups put the constraint in Default.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Constraint(validatedBy = RejectedValidator.class)
    public @interface Rejected
    {
        String message() default "rejected";
        
        Class<?>[] groups() default {};
        
        Class<? extends Payload>[] payload() default {};
    }
    
    public static class RejectedValidator implements ConstraintValidator<Rejected, Object>
    {
        @Override
        public void initialize(Rejected annotation)
        {
        }
        
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            // Fails for every value, so any use of Rejected yields one violation.
            return false;
        }
    }
    
    /**
     * A class-level constraint is checked against the whole bean and reported under the class's
     * simple name, as the first test shows.
     */
    @Rejected
    public static class Person
    {
        @NotNull
        private String name;
        
        public String getName()
        {
            return name;
        }
    }
    
    public static class Item
    {
        @NotNull
        String name;
        
        public String getName()
        {
            return name;
        }
    }
    
    public static class Order
    {
        @NotNull
        private String            name;
        @Valid
        private Item              item   = new Item();
        /**
         * The null element is skipped, so only index 1 is reported, as array[1].name.
         */
        @Valid
        private Item[]            array  = {null, new Item()};
        /**
         * The null at index 1 is skipped, while items 0 and 2 each report a null name.
         */
        @Valid
        private List<Item>        items  = Arrays.asList(new Item(), null, new Item());
        @Valid
        private Map<String, Item> phones = new LinkedHashMap<String, Item>();
        /**
         * Null, so the cascade has nothing to visit.
         */
        @Valid
        private Item              none;
        /**
         * Strings carry no constraints, so this cascade adds nothing.
         */
        @Valid
        private List<String>      tags   = Collections.singletonList("x");
        /**
         * This field has no getter, and the tests expect it never to be reported.
         */
        @NotNull
        private String            hidden;
        
        public String getName()
        {
            return name;
        }
        
        public Item getItem()
        {
            return item;
        }
        
        public Item[] getArray()
        {
            return array;
        }
        
        public List<Item> getItems()
        {
            return items;
        }
        
        public Map<String, Item> getPhones()
        {
            return phones;
        }
        
        public Item getNone()
        {
            return none;
        }
        
        public List<String> getTags()
        {
            return tags;
        }
    }
    
    public static class Link
    {
        @NotNull
        private String name;
        @Valid
        private Link   next;
        
        public String getName()
        {
            return name;
        }
        
        public Link getNext()
        {
            return next;
        }
    }
    
    /**
     * Collapses violations into their printed paths so tests can compare sets.
     */
    private static Set<String> paths(Set<ConstraintViolation<Object>> violations)
    {
        Set<String> paths = new HashSet<String>();
        for (ConstraintViolation<Object> each : violations)
        {
            paths.add(each.getPropertyPath().toString());
        }
        return paths;
    }
    
    @Test
    public void validateBeanReportsFieldAndClassLevelViolations()
    {
        Person person = new Person();
        Set<ConstraintViolation<Object>> violations = new HashSet<ConstraintViolation<Object>>();
        factory.getInstance(Person.class).validateBean(person, null, violations, Default.class);
        // Exactly two violations: the null name and the class-level Rejected.
        assertEquals(2, violations.size());
        for (ConstraintViolation<Object> each : violations)
        {
            if (each.getPropertyPath().toString().equals("name"))
            {
                assertNull(each.getInvalidValue());
                assertSame(person, each.getLeafBean());
                assertEquals("may not be null", each.getMessage());
            }
            else
            {
                assertEquals("Person", each.getPropertyPath().toString());
                assertSame(person, each.getInvalidValue());
                assertEquals("rejected", each.getMessage());
            }
        }
    }
    
    @Test
    public void cascadeFollowsBeansArraysListsAndMaps()
    {
        Order order = new Order();
        // The key appears in the path as phones[home]; the null under work is skipped.
        order.phones.put("home", new Item());
        order.phones.put("work", null);
        Set<ConstraintViolation<Object>> violations = new HashSet<ConstraintViolation<Object>>();
        factory.getInstance(Order.class).validateBean(order, null, violations, Default.class);
        assertEquals(new HashSet<String>(Arrays.asList("name", "item.name", "array[1].name", "items[0].name", "items[2].name", "phones[home].name")), paths(violations));
    }
    
    @Test
    public void cascadeStopsAtABeanAlreadyOnThePath()
    {
        Link first = new Link();
        first.next = new Link();
        // first links to next, which links back to first. The cascade stops on meeting first
        // again, so only two paths are reported.
        first.next.next = first;
        Set<ConstraintViolation<Object>> violations = new HashSet<ConstraintViolation<Object>>();
        factory.getInstance(Link.class).validateBean(first, null, violations, Default.class);
        assertEquals(new HashSet<String>(Arrays.asList("name", "next.name")), paths(violations));
    }
    
    @Test
    public void validatePropertyChecksOneFieldOrValue()
    {
        BeanValidateExecutor executor = factory.getInstance(Order.class);
        Set<ConstraintViolation<Object>> violations = new HashSet<ConstraintViolation<Object>>();
        executor.validateProperty(new Order(), "name", null, violations, Default.class);
        assertEquals(Collections.singleton("name"), paths(violations));
        
        violations.clear();
        // validateProperty on a @Valid field follows the cascade, giving item.name.
        executor.validateProperty(new Order(), "item", null, violations, Default.class);
        assertEquals(Collections.singleton("item.name"), paths(violations));
        
        violations.clear();
        // A bare value is checked against the field's constraints without a bean, so the leaf bean
        // stays null.
        executor.validatePropertyValue("name", null, null, violations, Default.class);
        assertEquals(Collections.singleton("name"), paths(violations));
        assertNull(violations.iterator().next().getLeafBean());
        
        violations.clear();
        executor.validatePropertyValue("name", "ok", null, violations, Default.class);
        // An unknown property name adds nothing and throws nothing.
        executor.validateProperty(new Order(), "missing", null, violations, Default.class);
        assertTrue(violations.isEmpty());
    }
    
    @Test
    public void fieldWithoutGetterIsNotChecked()
    {
        Set<ConstraintViolation<Object>> violations = new HashSet<ConstraintViolation<Object>>();
        factory.getInstance(Order.class).validatePropertyValue("hidden", null, null, violations, Default.class);
        assertTrue(violations.isEmpty());
    }
    
    @Test
    public void factoryCachesOnlyClassesWithSomethingToCheck()
    {
        // A class with constraints gets one cached executor; for Object and String only the
        // executor type is asserted.
        assertSame(factory.getInstance(Order.class), factory.getInstance(Order.class));
        assertTrue(factory.getInstance(Object.class) instanceof NopBeanValidatorExecutor);
        assertTrue(factory.getInstance(String.class) instanceof NopBeanValidatorExecutor);
    }
}
