/*
 * Supplies the checks behind the standard javax.validation constraints through a map from
 * constraint type to validator class. The store adds the mapped class to a constraint's own
 * validatedBy list. ConstraintMetaData then creates and initializes one instance per annotation,
 * so fields set in initialize hold that annotation's limits. Shared bases handle value types: the
 * time base reads Date or Calendar, the decimal base converts to BigDecimal, and each subclass
 * supplies only the comparison.
 */
package com.quatemex.validator.metadata;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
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

/**
 * Validators for the built-in constraints, which declare none of their own. Each takes any value
 * and uses no context; null, and a value of a type the constraint does not measure, are valid for
 * all but NotNull.
 */
class BuiltInValidators
{
    /**
     * Keyed by annotation type and filled once by the static block below.
     */
    static final Map<Class<? extends Annotation>, Class<? extends ConstraintValidator<?, ?>>> BY_CONSTRAINT = new HashMap<Class<? extends Annotation>, Class<? extends ConstraintValidator<?, ?>>>();
    static
    {
        BY_CONSTRAINT.put(Null.class, NullValidator.class);
        BY_CONSTRAINT.put(NotNull.class, NotNullValidator.class);
        BY_CONSTRAINT.put(AssertTrue.class, AssertTrueValidator.class);
        BY_CONSTRAINT.put(AssertFalse.class, AssertFalseValidator.class);
        BY_CONSTRAINT.put(Min.class, MinValidator.class);
        BY_CONSTRAINT.put(Max.class, MaxValidator.class);
        BY_CONSTRAINT.put(DecimalMin.class, DecimalMinValidator.class);
        BY_CONSTRAINT.put(DecimalMax.class, DecimalMaxValidator.class);
        BY_CONSTRAINT.put(Size.class, SizeValidator.class);
        BY_CONSTRAINT.put(Digits.class, DigitsValidator.class);
        BY_CONSTRAINT.put(Past.class, PastValidator.class);
        BY_CONSTRAINT.put(Future.class, FutureValidator.class);
        BY_CONSTRAINT.put(Pattern.class, PatternValidator.class);
    }
    
    /**
     * Base for constraints whose check reads no attributes, so initialize has nothing to keep.
     */
    abstract static class PlainValidator<A extends Annotation> implements ConstraintValidator<A, Object>
    {
        @Override
        public void initialize(A annotation)
        {
        }
    }
    
    static class NullValidator extends PlainValidator<Null>
    {
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            return value == null;
        }
    }
    
    static class NotNullValidator extends PlainValidator<NotNull>
    {
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            return value != null;
        }
    }
    
    static class AssertTrueValidator extends PlainValidator<AssertTrue>
    {
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            // Only Boolean.FALSE fails; null, true and any non-Boolean pass.
            return !Boolean.FALSE.equals(value);
        }
    }
    
    static class AssertFalseValidator extends PlainValidator<AssertFalse>
    {
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            // Only Boolean.TRUE fails.
            return !Boolean.TRUE.equals(value);
        }
    }
    
    /**
     * Takes a Date or a Calendar; compares it with the time of the check.
     */
    abstract static class TimeValidator<A extends Annotation> extends PlainValidator<A>
    {
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            // Read once so both branches compare against the same instant.
            long now = System.currentTimeMillis();
            if (value instanceof Date)
            {
                return isValid(((Date) value).getTime(), now);
            }
            if (value instanceof Calendar)
            {
                return isValid(((Calendar) value).getTimeInMillis(), now);
            }
            // Other types, null included, pass.
            return true;
        }
        
        abstract boolean isValid(long time, long now);
    }
    
    static class PastValidator extends TimeValidator<Past>
    {
        @Override
        boolean isValid(long time, long now)
        {
            // The comparison is strict: a time equal to now is neither past nor future, so Past
            // and Future both fail it.
            return time < now;
        }
    }
    
    static class FutureValidator extends TimeValidator<Future>
    {
        @Override
        boolean isValid(long time, long now)
        {
            return time > now;
        }
    }
    
    /**
     * Takes a Number or a CharSequence as a BigDecimal; text that is no number is invalid.
     */
    abstract static class DecimalValidator<A extends Annotation> implements ConstraintValidator<A, Object>
    {
        /**
         * Unlike PlainValidator, this base has no initialize, so each subclass reads its own bound
         * there.
         */
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            // Null and other types pass without conversion.
            if (!(value instanceof Number || value instanceof CharSequence))
            {
                return true;
            }
            try
            {
                // toString feeds BigDecimal, so a Double NaN or Infinity, or text such as " 12"
                // with a space, throws and counts as invalid.
                return isValid(new BigDecimal(value.toString()));
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        
        abstract boolean isValid(BigDecimal value);
    }
    
    static class MinValidator extends DecimalValidator<Min>
    {
        private BigDecimal min;
        
        @Override
        public void initialize(Min annotation)
        {
            // A long bound is exact in BigDecimal. With @Min(18), 16 gives compareTo -1 and fails,
            // while 18.0 gives 0 and passes because compareTo ignores scale.
            min = BigDecimal.valueOf(annotation.value());
        }
        
        @Override
        boolean isValid(BigDecimal value)
        {
            return value.compareTo(min) >= 0;
        }
    }
    
    static class MaxValidator extends DecimalValidator<Max>
    {
        private BigDecimal max;
        
        @Override
        public void initialize(Max annotation)
        {
            max = BigDecimal.valueOf(annotation.value());
        }
        
        @Override
        boolean isValid(BigDecimal value)
        {
            return value.compareTo(max) <= 0;
        }
    }
    
    static class DecimalMinValidator extends DecimalValidator<DecimalMin>
    {
        private BigDecimal min;
        
        @Override
        public void initialize(DecimalMin annotation)
        {
            // The bound is a string; if BigDecimal cannot parse it, NumberFormatException is
            // thrown here, and ConstraintMetaData wraps it while creating the validator.
            min = new BigDecimal(annotation.value());
        }
        
        @Override
        boolean isValid(BigDecimal value)
        {
            return value.compareTo(min) >= 0;
        }
    }
    
    static class DecimalMaxValidator extends DecimalValidator<DecimalMax>
    {
        private BigDecimal max;
        
        @Override
        public void initialize(DecimalMax annotation)
        {
            max = new BigDecimal(annotation.value());
        }
        
        @Override
        boolean isValid(BigDecimal value)
        {
            return value.compareTo(max) <= 0;
        }
    }
    
    static class DigitsValidator extends DecimalValidator<Digits>
    {
        private int integer;
        private int fraction;
        
        @Override
        public void initialize(Digits annotation)
        {
            integer = annotation.integer();
            fraction = annotation.fraction();
        }
        
        @Override
        boolean isValid(BigDecimal value)
        {
            BigDecimal stripped = value.stripTrailingZeros();
            // Stripping zeros leaves only significant digits. For example, 123.4500 becomes
            // 123.45, with precision 5 and scale 2, which means 3 integer and 2 fraction digits.
            // 1200 becomes 1.2E+3, with precision 2 and scale -2, so it has 4 integer digits and,
            // by the max with 0, no fraction.
            return stripped.precision() - stripped.scale() <= integer && Math.max(stripped.scale(), 0) <= fraction;
        }
    }
    
    /**
     * Measures a CharSequence, Collection, Map or array.
     */
    static class SizeValidator implements ConstraintValidator<Size, Object>
    {
        private int min;
        private int max;
        
        @Override
        public void initialize(Size annotation)
        {
            min = annotation.min();
            max = annotation.max();
        }
        
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            int size;
            if (value instanceof CharSequence)
            {
                size = ((CharSequence) value).length();
            }
            else if (value instanceof Collection)
            {
                size = ((Collection<?>) value).size();
            }
            else if (value instanceof Map)
            {
                size = ((Map<?, ?>) value).size();
            }
            else if (value != null && value.getClass().isArray())
            {
                // Array.getLength also measures primitive arrays such as int[].
                size = Array.getLength(value);
            }
            else
            {
                // Null and unmeasured types pass.
                return true;
            }
            // Both bounds are inclusive: with min 2 and max 5, "x" (length 1) fails and "abcde"
            // (length 5) passes.
            return size >= min && size <= max;
        }
    }
    
    /**
     * Matches the whole CharSequence, with the constraint's flags.
     */
    static class PatternValidator implements ConstraintValidator<Pattern, Object>
    {
        private java.util.regex.Pattern pattern;
        
        @Override
        public void initialize(Pattern annotation)
        {
            int flags = 0;
            for (Pattern.Flag flag : annotation.flags())
            {
                // Each flag's getValue is a java.util.regex flag bit, so OR combines them, as with
                // CASE_INSENSITIVE and MULTILINE together.
                flags |= flag.getValue();
            }
            // Compiled once per annotation; an invalid regexp throws PatternSyntaxException while
            // the validator is created.
            pattern = java.util.regex.Pattern.compile(annotation.regexp(), flags);
        }
        
        @Override
        public boolean isValid(Object value, ConstraintValidatorContext context)
        {
            // matches requires the whole input to fit, so regexp "a" rejects "ab"; non-text values
            // and null pass.
            return !(value instanceof CharSequence) || pattern.matcher((CharSequence) value).matches();
        }
    }
}
