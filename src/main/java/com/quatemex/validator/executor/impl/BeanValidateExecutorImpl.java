/*
 * Validates instances of one class using validators the constructor prepares once: a property
 * validator for each getter-backed field with constraint annotations, a cascade validator for each
 * getter-backed @Valid field, and the metadata of the class's own constraint annotations.
 * validateBean runs the class-level checks, then the property checks, then the cascades. Cascades
 * ask ExecutorFactory for the executor of each nested value's runtime class and call its
 * validateBean with a longer PathImpl, so the object graph is walked by recursion. A thread-local
 * identity set of the beans on the current path stops that recursion at cycles.
 */
package com.quatemex.validator.executor.impl;

import com.quatemex.baseutil.anno.AnnotationUtil;
import com.quatemex.baseutil.exception.JustThrowException;
import com.quatemex.baseutil.reflect.ReflectUtil;
import com.quatemex.validator.engine.ConstraintViolationImpl;
import com.quatemex.validator.engine.PathImpl;
import com.quatemex.validator.executor.BeanValidateExecutor;
import com.quatemex.validator.executor.ExecutorFactory;
import com.quatemex.validator.metadata.AnnoRelConstraintMetaDataStore;
import com.quatemex.validator.metadata.ConstraintMetaData;
import com.quatemex.validator.propertyfetcher.PropertyValueFetcher;
import com.quatemex.validator.propertyfetcher.PropertyValueFetcherFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintViolation;
import javax.validation.Valid;

public class BeanValidateExecutorImpl implements BeanValidateExecutor
{
    /**
     * These three arrays are assigned only by the constructor's Helper and are only read
     * afterwards.
     */
    private PropertyValidator[] propertyValidators;
    private CascadeValidator[]  cascadeValidators;
    private ConstraintMetaData[] beanLevelConstraints;
    /**
     * Its simple name becomes the path node of class-level violations.
     */
    private final Class<?>      ckass;
    /**
     * Beans this thread is validating now, by identity: a cascade that comes back to one of them
     * stops there, so a cycle in the object graph ends.
     */
    private static final ThreadLocal<Set<Object>> BEANS_IN_PATH = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    
    public BeanValidateExecutorImpl(Class<?> ckass, AnnoRelConstraintMetaDataStore annoRelConstraintMetaDataStore, final PropertyValueFetcherFactory fetcherFactory, final ExecutorFactory validatorFactory)
    {
        this.ckass = ckass;
        // A local class, so the builder methods can assign the outer arrays and read the
        // constructor's parameters; it runs at the end of the constructor, so every array is
        // filled before the instance is returned.
        class Helper
        {
            /**
             * Keeps only fields that have a public no-argument getter; a field without one is
             * invisible to both property and cascade validation.
             */
            Field[] filterPojoFields(Class<?> ckass)
            {
                List<Field> fields = new ArrayList<Field>();
                for (Field each : ReflectUtil.getAllFields(ckass))
                {
                    if (isPojoProperty(each))
                    {
                        fields.add(each);
                    }
                }
                return fields.toArray(new Field[fields.size()]);
            }
            
            void generate(Class<?> ckass)
            {
                Field[] fields = filterPojoFields(ckass);
                propertyValidators = generatePropertyValidators(fields);
                cascadeValidators = generateCascadeValidators(fields);
                beanLevelConstraints = generateBeanLevelConstraints(ckass);
            }
            
            ConstraintMetaData[] generateBeanLevelConstraints(Class<?> ckass)
            {
                AnnotationUtil annotationUtil = new AnnotationUtil();
                // With no constraint on the class this returns an empty array, so
                // validateEntireBean loops over nothing.
                if (annotationUtil.isPresent(Constraint.class, ckass))
                {
                    List<ConstraintMetaData> list = new ArrayList<ConstraintMetaData>();
                    for (Annotation annotation : ckass.getAnnotations())
                    {
                        // One class annotation may map to several metadata entries, and an
                        // annotation that maps to none adds nothing.
                        for (ConstraintMetaData constraintMetaData : annoRelConstraintMetaDataStore.relevanceConstraintMetaDatas(annotation))
                        {
                            list.add(constraintMetaData);
                        }
                    }
                    return list.toArray(new ConstraintMetaData[list.size()]);
                }
                else
                {
                    return new ConstraintMetaData[0];
                }
            }
            
            PropertyValidator[] generatePropertyValidators(Field[] fields)
            {
                List<ConstraintMetaData> constraintValidatorMetaDatas = new LinkedList<ConstraintMetaData>();
                List<PropertyValidator> list = new LinkedList<PropertyValidator>();
                for (Field field : fields)
                {
                    // One scratch list is reused for every field; toArray below copies its
                    // contents, so clearing it for the next field leaves earlier validators
                    // intact.
                    constraintValidatorMetaDatas.clear();
                    for (Annotation annotation : field.getAnnotations())
                    {
                        for (ConstraintMetaData constraintValidatorMetaData : annoRelConstraintMetaDataStore.relevanceConstraintMetaDatas(annotation))
                        {
                            constraintValidatorMetaDatas.add(constraintValidatorMetaData);
                        }
                    }
                    // A field whose annotations map to no metadata gets no property validator, so
                    // name lookups in validateProperty find none for it.
                    if (constraintValidatorMetaDatas.size() > 0)
                    {
                        list.add(new PropertyValidatorImpl(constraintValidatorMetaDatas.toArray(new ConstraintMetaData[constraintValidatorMetaDatas.size()]), field.getName(), fetcherFactory.getInstance(field)));
                    }
                }
                return list.toArray(new PropertyValidator[list.size()]);
            }
            
            CascadeValidator[] generateCascadeValidators(Field[] fields)
            {
                List<CascadeValidator> list = new ArrayList<CascadeValidator>();
                for (Field field : fields)
                {
                    if (field.isAnnotationPresent(Valid.class))
                    {
                        list.add(buildCascadeValidator(field));
                    }
                }
                return list.toArray(new CascadeValidator[list.size()]);
            }
            
            /**
             * Builds the getter name from the field name: a boolean or Boolean field active needs
             * isActive, and any other field name needs getName.
             */
            boolean isPojoProperty(Field field)
            {
                String name = field.getName();
                Class<?> type = field.getType();
                if (type == boolean.class || type == Boolean.class)
                {
                    name = "is" + name.substring(0, 1).toUpperCase() + name.substring(1);
                }
                else
                {
                    name = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
                }
                try
                {
                    // getMethod finds only public methods, searching the declaring class and its
                    // supertypes; a missing getter makes the field not a property, and a
                    // SecurityException is rethrown unchecked.
                    return field.getDeclaringClass().getMethod(name).getParameterTypes().length == 0;
                }
                catch (NoSuchMethodException e)
                {
                    return false;
                }
                catch (SecurityException e)
                {
                    throw new JustThrowException(e);
                }
            }
            
            /**
             * The field's declared type picks the cascade form, tested in the order array,
             * Collection, Map, then plain bean. A field declared as Object that holds a list is
             * therefore cascaded as one bean, whose executor comes from the list's own class.
             */
            CascadeValidator buildCascadeValidator(Field field)
            {
                Class<?> type = field.getType();
                if (type.isArray())
                {
                    return new CascadeArrayValidatorImpl(fetcherFactory.getInstance(field), field.getName(), validatorFactory);
                }
                else if (Collection.class.isAssignableFrom(type))
                {
                    return new CascadeCollectionValidatorImpl(fetcherFactory.getInstance(field), field.getName(), validatorFactory);
                }
                else if (Map.class.isAssignableFrom(type))
                {
                    return new CascadeMapValidatorImpl(fetcherFactory.getInstance(field), field.getName(), validatorFactory);
                }
                else
                {
                    return new CascadeBeanValidatorImpl(fetcherFactory.getInstance(field), field.getName(), validatorFactory);
                }
            }
        }
        new Helper().generate(ckass);
    }
    
    /**
     * Runs the three prepared checks against one instance, all adding to the caller's set under
     * the given path; each nested bean reached by cascading passes through this same method on its
     * own class's executor.
     */
    @Override
    public <T> void validateBean(final Object bean, final PathImpl path, final Set<ConstraintViolation<T>> constraintViolations, final Class<?> group)
    {
        class Helper
        {
            void validateProperty()
            {
                for (PropertyValidator validator : propertyValidators)
                {
                    // The fetcher reads the field's value from bean; the bean is passed as well so
                    // that violations can carry it.
                    validator.validate(bean, validator.fetcher().value(bean), path, constraintViolations, group);
                }
            }
            
            void validateCascade()
            {
                for (CascadeValidator validator : cascadeValidators)
                {
                    validator.validate(validator.fetcher().value(bean), path, constraintViolations, group);
                }
            }
            
            void validateEntireBean()
            {
                for (ConstraintMetaData each : beanLevelConstraints)
                {
                    // Constraints whose groups do not include the requested group are skipped
                    // entirely.
                    if (each.hasGroup(group))
                    {
                        for (ConstraintValidator<?, ?> validator : each.constraintValidators())
                        {
                            // The unchecked cast lets any validator take the bean as Object, and
                            // the context argument is null, so these validators get no
                            // ConstraintValidatorContext.
                            boolean valid = ((ConstraintValidator<Annotation, Object>) validator).isValid(bean, null);
                            if (!valid)
                            {
                                // The node added under path is the class's simple name rather than
                                // a property name.
                                constraintViolations.add(new ConstraintViolationImpl<T>(each.message(), each.messageTemplate(), new PathImpl(path, ckass.getSimpleName()), bean, null));
                            }
                        }
                    }
                }
            }
        }
        Set<Object> beansInPath = BEANS_IN_PATH.get();
        // The same instance is already on this thread's path, for example A cascades to child B
        // whose @Valid parent field points back to A: add returns false, and that repeat visit of
        // A returns without adding violations.
        if (!beansInPath.add(bean))
        {
            return;
        }
        try
        {
            Helper helper = new Helper();
            helper.validateEntireBean();
            helper.validateProperty();
            helper.validateCascade();
        }
        finally
        {
            // Removed in finally so the set holds only the current chain: an object reached again
            // through another branch, such as one object in two list slots, is validated each
            // time, and an exception does not leave it marked.
            beansInPath.remove(bean);
        }
    }
    
    @Override
    public <T> void validateConstrutor(Constructor<?> constructor, Object[] params, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Runs only the checks tied to the named field on an existing instance, using the first
     * property validator and the first cascade validator with that name, either or both.
     * Bean-level constraints are not run, and an unknown name adds nothing.
     */
    @Override
    public <T> void validateProperty(Object beanAfterMethodExecute, String fieldName, PathImpl parent, Set<ConstraintViolation<T>> violations, Class<?> group)
    {
        for (PropertyValidator validator : propertyValidators)
        {
            if (fieldName.equals(validator.propertyName()))
            {
                validator.validate(beanAfterMethodExecute, validator.fetcher().value(beanAfterMethodExecute), parent, violations, group);
                break;
            }
        }
        for (CascadeValidator validator : cascadeValidators)
        {
            if (fieldName.equals(validator.propertyName()))
            {
                validator.validate(validator.fetcher().value(beanAfterMethodExecute), parent, violations, group);
                break;
            }
        }
    }
    
    @Override
    public <T> void validatePropertyValue(String propertyName, Object value, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
    {
        for (PropertyValidator validator : propertyValidators)
        {
            if (propertyName.equals(validator.propertyName()))
            {
                validator.validate(null, value, path, constraintViolations, group);
                break;
            }
        }
        for (CascadeValidator validator : cascadeValidators)
        {
            if (propertyName.equals(validator.propertyName()))
            {
                validator.validate(value, path, constraintViolations, group);
                break;
            }
        }
    }
    
    /**
     * Holds all constraint metadata from one field's annotations, together with the fetcher that
     * reads that field.
     */
    class PropertyValidatorImpl implements PropertyValidator
    {
        private final ConstraintMetaData[]   metaDatas;
        private final String             name;
        private final PropertyValueFetcher fetcher;
        
        public PropertyValidatorImpl(ConstraintMetaData[] metaDatas, String name, PropertyValueFetcher fetcher)
        {
            this.metaDatas = metaDatas;
            this.name = name;
            this.fetcher = fetcher;
        }
        
        @Override
        public <T> void validate(Object bean, Object propertyValue, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
        {
            // Each failing validator adds its own violation, so one property can report several:
            // one for every failing validator of every metadata entry in the group.
            for (ConstraintMetaData each : metaDatas)
            {
                if (!each.hasGroup(group))
                {
                    continue;
                }
                for (ConstraintValidator<?, ?> constraintValidator : each.constraintValidators())
                {
                    boolean valid = ((ConstraintValidator<Annotation, Object>) constraintValidator).isValid(propertyValue, null);
                    if (!valid)
                    {
                        // The property's path node uses the same five-argument PathImpl form as
                        // the cascades, but with false and no index or key, where the cascades
                        // pass true with an index or a map key.
                        PathImpl self = new PathImpl(path, name, false, null, null);
                        constraintViolations.add(new ConstraintViolationImpl<T>(each.message(), each.messageTemplate(), self, propertyValue, bean));
                    }
                }
            }
        }
        
        @Override
        public PropertyValueFetcher fetcher()
        {
            return fetcher;
        }
        
        @Override
        public String propertyName()
        {
            return name;
        }
    }
    
    /**
     * Shared state for the four cascade forms. The factory is asked for an executor for each value
     * at validation time, so an element's runtime class, not the field's declared type, decides
     * which constraints apply.
     */
    abstract class CascadeValidatorImpl implements CascadeValidator
    {
        protected final PropertyValueFetcher             fetcher;
        protected final String                          name;
        protected final ExecutorFactory validatorFactory;
        
        public CascadeValidatorImpl(PropertyValueFetcher fetcher, String name, ExecutorFactory validatorFactory)
        {
            this.fetcher = fetcher;
            this.name = name;
            this.validatorFactory = validatorFactory;
        }
        
        @Override
        public PropertyValueFetcher fetcher()
        {
            return fetcher;
        }
        
        @Override
        public String propertyName()
        {
            return name;
        }
    }
    
    class CascadeBeanValidatorImpl extends CascadeValidatorImpl
    {
        public CascadeBeanValidatorImpl(PropertyValueFetcher fetcher, String name, ExecutorFactory validatorFactory)
        {
            super(fetcher, name, validatorFactory);
        }
        
        @Override
        public <T> void validate(Object propertyValue, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
        {
            if (propertyValue == null)
            {
                return;
            }
            // A String, a wrapper or an unannotated class gets the factory's no-op executor, so a
            // @Valid field holding one adds nothing.
            BeanValidateExecutor beanValidator = validatorFactory.getInstance(propertyValue.getClass());
            PathImpl self = new PathImpl(path, name);
            beanValidator.validateBean(propertyValue, self, constraintViolations, group);
        }
    }
    
    class CascadeArrayValidatorImpl extends CascadeValidatorImpl
    {
        public CascadeArrayValidatorImpl(PropertyValueFetcher fetcher, String name, ExecutorFactory validatorFactory)
        {
            super(fetcher, name, validatorFactory);
        }
        
        @Override
        public <T> void validate(Object propertyValue, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
        {
            if (propertyValue == null)
            {
                return;
            }
            Object[] array = (Object[]) propertyValue;
            // Null slots are skipped, but i still follows the array position, so [a, null, c]
            // reports paths at indexes 0 and 2.
            for (int i = 0; i < array.length; i++)
            {
                Object value = array[i];
                if (value != null)
                {
                    PathImpl self = new PathImpl(path, name, true, i, null);
                    validatorFactory.getInstance(value.getClass()).validateBean(value, self, constraintViolations, group);
                }
            }
        }
    }
    
    class CascadeCollectionValidatorImpl extends CascadeValidatorImpl
    {
        public CascadeCollectionValidatorImpl(PropertyValueFetcher fetcher, String name, ExecutorFactory validatorFactory)
        {
            super(fetcher, name, validatorFactory);
        }
        
        @Override
        public <T> void validate(Object propertyValue, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
        {
            if (propertyValue == null)
            {
                return;
            }
            Collection<?> collection = (Collection<?>) propertyValue;
            int i = 0;
            for (Object value : collection)
            {
                if (value != null)
                {
                    PathImpl self = new PathImpl(path, name, true, i, null);
                    validatorFactory.getInstance(value.getClass()).validateBean(value, self, constraintViolations, group);
                }
                // The counter advances for null elements too, keeping indexes aligned with
                // iteration order; for an unordered collection the index follows whatever order
                // its iterator gives.
                i++;
            }
        }
    }
    
    class CascadeMapValidatorImpl extends CascadeValidatorImpl
    {
        public CascadeMapValidatorImpl(PropertyValueFetcher fetcher, String name, ExecutorFactory validatorFactory)
        {
            super(fetcher, name, validatorFactory);
        }
        
        @Override
        public <T> void validate(Object propertyValue, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group)
        {
            if (propertyValue == null)
            {
                return;
            }
            Map<Object, Object> map = (Map<Object, Object>) propertyValue;
            for (Map.Entry<Object, Object> entry : map.entrySet())
            {
                // Each entry's path carries its key instead of an index; keys themselves are never
                // validated, and null values are skipped.
                PathImpl self = new PathImpl(path, name, true, null, entry.getKey());
                if (entry.getValue() != null)
                {
                    validatorFactory.getInstance(entry.getValue().getClass()).validateBean(entry.getValue(), self, constraintViolations, group);
                }
            }
        }
    }
    
    /**
     * fetcher reads the field's current value from a bean, and propertyName is the field name that
     * validateProperty and validatePropertyValue match to choose this validator.
     */
    static interface CascadeValidator
    {
        public PropertyValueFetcher fetcher();
        
        public String propertyName();
        
        public abstract <T> void validate(Object propertyValue, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group);
    }
    
    /**
     * Unlike CascadeValidator, validate also takes the owning bean so that violations can refer to
     * it; that bean is null when the call comes from validatePropertyValue.
     */
    static interface PropertyValidator
    {
        public PropertyValueFetcher fetcher();
        
        public String propertyName();
        
        public abstract <T> void validate(Object bean, Object propertyValue, PathImpl path, Set<ConstraintViolation<T>> constraintViolations, Class<?> group);
    }
}
