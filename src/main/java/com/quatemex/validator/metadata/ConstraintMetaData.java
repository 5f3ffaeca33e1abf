/*
 * Turns one constraint annotation into what an executor needs at check time: its groups, its raw
 * and resolved messages, and validators created and initialized once. The constructor reads every
 * annotation attribute by reflection and builds the validators. It then resolves the message in
 * two passes, first through the shared message bundle and then through the attributes.
 */
package com.quatemex.validator.metadata;

import com.quatemex.baseutil.exception.JustThrowException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.groups.Default;

/**
 * One constraint annotation: its groups, its message and its initialized validators, all worked
 * out once.
 */
public class ConstraintMetaData
{
    /**
     * Matches {name} with no braces inside, so nested placeholders are not taken as one.
     */
    private static final Pattern             PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");
    private static final Map<String, String> MESSAGES    = new HashMap<String, String>();
    static
    {
        // getBundle throws MissingResourceException when no ValidationMessages bundle is found,
        // and loading this class then fails.
        ResourceBundle bundle = ResourceBundle.getBundle("ValidationMessages");
        for (String key : bundle.keySet())
        {
            MESSAGES.put(key, bundle.getString(key));
        }
    }
    private final Class<?>[]                  groups;
    private final String                      messageTemplate;
    private final String                      message;
    private final ConstraintValidator<?, ?>[] constraintValidators;
    
    public ConstraintMetaData(Annotation annotation, List<Class<? extends ConstraintValidator<?, ?>>> validatorClasses)
    {
        Map<String, Object> attributes = new HashMap<String, Object>();
        constraintValidators = new ConstraintValidator<?, ?>[validatorClasses.size()];
        try
        {
            for (Method method : annotation.annotationType().getDeclaredMethods())
            {
                // Every attribute, such as message, groups, payload or value, is kept by name for
                // groups, message and the second interpolation pass.
                attributes.put(method.getName(), method.invoke(annotation));
            }
            for (int i = 0; i < constraintValidators.length; i++)
            {
                // Each validator class needs a no-argument constructor.
                ConstraintValidator<Annotation, ?> validator = (ConstraintValidator<Annotation, ?>) validatorClasses.get(i).getDeclaredConstructor().newInstance();
                validator.initialize(annotation);
                constraintValidators[i] = validator;
            }
        }
        catch (Exception e)
        {
            throw new JustThrowException(e);
        }
        groups = (Class<?>[]) attributes.get("groups");
        messageTemplate = (String) attributes.get("message");
        // Bundle keys are resolved first, then attributes. The NotNull template resolves through
        // the bundle to "may not be null", and a bundle text holding {value} then gets 18 for
        // @Min(18).
        message = interpolate(interpolate(messageTemplate, MESSAGES), attributes);
    }
    
    /**
     * Replaces each {name} found in values by its value; any other placeholder stays as written.
     */
    private static String interpolate(String template, Map<String, ?> values)
    {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find())
        {
            Object value = values.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal; an unknown name puts the matched
            // {name} back.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value == null ? matcher.group() : String.valueOf(value)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
    
    /**
     * A constraint that names no group belongs to Default alone.
     */
    public boolean hasGroup(Class<?> group)
    {
        // groups {Default.class} also matches Default, while groups {A.class} matches A only.
        return groups.length == 0 ? group == Default.class : Arrays.asList(groups).contains(group);
    }
    
    public ConstraintValidator<?, ?>[] constraintValidators()
    {
        return constraintValidators;
    }
    
    public String message()
    {
        return message;
    }
    
    public String messageTemplate()
    {
        return messageTemplate;
    }
}
