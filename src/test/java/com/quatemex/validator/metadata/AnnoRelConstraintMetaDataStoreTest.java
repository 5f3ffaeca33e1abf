/*
 * Tests how the metadata store turns one constraint annotation into ConstraintMetaData whose
 * validators, groups and messages follow the built-in constraints and a custom one. Fixture has
 * one field per constraint. metaDatas asks the store about a field's last annotation, and valid
 * runs the first validator of the first entry. assertRule checks a rejected value, a kept value
 * and null. The container test goes through ExecutorFactory to show that a list annotation yields
 * one violation per element.
 */
package com.quatemex.validator.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatemex.validator.executor.ExecutorFactory;
import com.quatemex.validator.paramnamefetcher.ParamNameFetcher;
import com.quatemex.validator.propertyfetcher.PropertyValueFetcherFactory;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Payload;
import javax.validation.Valid;
import javax.validation.constraints.AssertFalse;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Future;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.validation.constraints.Past;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.validation.groups.Default;

import org.junit.Test;

public class AnnoRelConstraintMetaDataStoreTest
{
    /**
     * The same store is used by every test and is also handed to the factory in the container
     * test.
     */
    private final AnnoRelConstraintMetaDataStore store = new AnnoRelConstraintMetaDataStore();
    
    /**
     * Marker group used only by the strict field, to show a constraint outside Default.
     */
    public interface Strict
    {
    }
    
    /**
     * Runtime retention lets getAnnotations see the annotation, so metaDatas can find it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Constraint(validatedBy = AtLeastValidator.class)
    public @interface AtLeast
    {
        int value();
        
        String message() default "{value} is too low";
        
        Class<?>[] groups() default {};
        
        Class<? extends Payload>[] payload() default {};
    }
    
    public static class AtLeastValidator implements ConstraintValidator<AtLeast, Integer>
    {
        private int min;
        
        @Override
        public void initialize(AtLeast annotation)
        {
            min = annotation.value();
        }
        
        @Override
        public boolean isValid(Integer value, ConstraintValidatorContext context)
        {
            // null counts as valid, matching the null rule in assertRule, and the bound is
            // inclusive: 3 passes and 2 fails.
            return value == null || value >= min;
        }
    }
    
    /**
     * Every field is typed Object, so each validator is tried on strings, numbers, arrays,
     * collections, maps and dates.
     */
    static class Fixture
    {
        @Null Object isNull;
        @NotNull Object notNull;
        @AssertTrue Object assertTrue;
        @AssertFalse Object assertFalse;
        @Min(10) Object min;
        @Max(10) Object max;
        @DecimalMin("1.5") Object decimalMin;
        @DecimalMax("1.5") Object decimalMax;
        @Size(min = 2, max = 5) Object size;
        @Digits(integer = 2, fraction = 1) Object digits;
        @Past Object past;
        @Future Object future;
        /**
         * {regexp} names an attribute and {other} does not; the test expects only the first to be
         * replaced.
         */
        @Pattern(regexp = "[a-z]+", flags = Pattern.Flag.CASE_INSENSITIVE, message = "{regexp} or {other}") Object pattern;
        @Min(value = 1, groups = Strict.class) Object strict;
        @AtLeast(3) Object atLeast;
        @Valid @Deprecated Object other;
    }
    
    /**
     * Holds a container alone, so the factory must see through it to find anything to check.
     */
    public static class Coded
    {
        @Pattern.List({@Pattern(regexp = "a.*"), @Pattern(regexp = ".*z")})
        private String code = "m";
        
        public String getCode()
        {
            return code;
        }
    }
    
    private ConstraintMetaData[] metaDatas(String field)
    {
        try
        {
            Annotation[] annotations = Fixture.class.getDeclaredField(field).getAnnotations();
            // Only the last annotation returned for the field is passed to the store.
            return store.relevanceConstraintMetaDatas(annotations[annotations.length - 1]);
        }
        catch (NoSuchFieldException e)
        {
            // A misspelled field name becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
    
    private boolean valid(String field, Object value)
    {
        // The context is null, so the validators tested here must decide without using it.
        return ((ConstraintValidator<Annotation, Object>) metaDatas(field)[0].constraintValidators()[0]).isValid(value, null);
    }
    
    private void assertRule(String field, Object bad, Object good)
    {
        assertFalse(field + " rejects " + bad, valid(field, bad));
        assertTrue(field + " keeps " + good, valid(field, good));
        assertTrue(field + " keeps null", valid(field, null));
    }
    
    @Test
    public void builtInConstraintsRejectWhatBreaksThem()
    {
        // Past and future values are built both as a Calendar and as a Date; 86400000 ms is one
        // day back.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        assertFalse(valid("notNull", null));
        assertTrue(valid("notNull", "x"));
        assertRule("isNull", "x", null);
        assertRule("assertTrue", false, true);
        assertRule("assertFalse", true, false);
        // The string "10" is kept while "ten" is rejected, so numeric strings are parsed and other
        // strings fail.
        assertRule("min", 9, "10");
        assertRule("max", 11L, 10);
        assertRule("min", "ten", 10.5);
        // DecimalMin 1.5 rejects 1.4 and keeps a BigDecimal of exactly 1.5, so the bound is
        // inclusive.
        assertRule("decimalMin", 1.4, new BigDecimal("1.5"));
        assertRule("decimalMax", "1.6", 1.5f);
        // Size counts string length, array length and collection or map size: "x" has 1 and an
        // empty map has 0, both below 2, and int[6] is above 5.
        assertRule("size", "x", "abcde");
        assertRule("size", new int[6], Arrays.asList(1, 2));
        assertRule("size", Collections.emptyMap(), new String[2]);
        // Digits(2, 1): 123 has three integer digits and 1.25 has two fraction digits, while 12.3
        // and 10 fit.
        assertRule("digits", 123, 12.3);
        assertRule("digits", 1.25, 10);
        assertRule("past", tomorrow, yesterday);
        assertRule("future", yesterday, tomorrow);
        // The CASE_INSENSITIVE flag lets "AbC" match [a-z]+, and "ab1" fails on its digit.
        assertRule("pattern", "ab1", "AbC");
    }
    
    @Test
    public void groupsDecideWhichConstraintsApply()
    {
        // Naming a group leaves Default out, and naming none puts the constraint in Default only.
        assertTrue(metaDatas("strict")[0].hasGroup(Strict.class));
        assertFalse(metaDatas("strict")[0].hasGroup(Default.class));
        assertTrue(metaDatas("min")[0].hasGroup(Default.class));
        assertFalse(metaDatas("min")[0].hasGroup(Strict.class));
    }
    
    @Test
    public void messagesTakeBundleTextsAndAttributeValues()
    {
        // message() gives the text with {min} and {max} filled in, while messageTemplate() keeps
        // the bundle key.
        assertEquals("size must be between 2 and 5", metaDatas("size")[0].message());
        assertEquals("{javax.validation.constraints.Size.message}", metaDatas("size")[0].messageTemplate());
        assertEquals("[a-z]+ or {other}", metaDatas("pattern")[0].message());
        assertEquals("3 is too low", metaDatas("atLeast")[0].message());
        assertFalse(valid("atLeast", 2));
        assertTrue(valid("atLeast", 3));
    }
    
    @Test
    public void containersGiveOneConstraintPerElement()
    {
        // An annotation that is not a constraint gives an empty array, not null.
        assertEquals(0, metaDatas("other").length);
        ExecutorFactory factory = new ExecutorFactory(new PropertyValueFetcherFactory(), new ParamNameFetcher(), store);
        Set<ConstraintViolation<Object>> violations = new HashSet<ConstraintViolation<Object>>();
        // The value "m" fails both "a.*" and ".*z", so two violations are expected; the second
        // argument is left null.
        factory.getInstance(Coded.class).validateBean(new Coded(), null, violations, Default.class);
        Set<String> messages = new HashSet<String>();
        for (ConstraintViolation<Object> each : violations)
        {
            messages.add(each.getMessage());
        }
        assertEquals(new HashSet<String>(Arrays.asList("must match \"a.*\"", "must match \".*z\"")), messages);
    }
}
