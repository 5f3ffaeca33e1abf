/*
 * Builds one executor factory and runs it twice with the Default group. The first run checks a
 * fresh Person whose defaults break several constraints. The second checks the arguments of
 * register, which is found by reflection and never called. Each run prints its violations in the
 * order the set received them.
 */
import com.quatemex.validator.executor.ExecutorFactory;
import com.quatemex.validator.metadata.AnnoRelConstraintMetaDataStore;
import com.quatemex.validator.paramnamefetcher.ParamNameFetcher;
import com.quatemex.validator.propertyfetcher.PropertyValueFetcherFactory;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.validation.groups.Default;

/**
 * Validates a small bean and a method's arguments, and prints each violation as path and message.
 */
public class ValidationExample
{
    public static class Address
    {
        @NotNull
        private String street;
        
        public String getStreet()
        {
            return street;
        }
    }
    
    public static class Person
    {
        @NotNull
        private String  name;
        /**
         * "x" has length 1, below the minimum of 2, so a fresh Person fails this Size constraint.
         */
        @Size(min = 2, max = 5)
        private String  nickname = "x";
        @Min(18)
        private int     age      = 12;
        @Valid
        private Address address  = new Address();
        
        public String getName()
        {
            return name;
        }
        
        public String getNickname()
        {
            return nickname;
        }
        
        public int getAge()
        {
            return age;
        }
        
        public Address getAddress()
        {
            return address;
        }
    }
    
    /**
     * The body can stay empty because only the parameter constraints are read and the method is
     * never invoked.
     */
    public void register(@NotNull String name, @Min(18) int age)
    {
    }
    
    public static void main(String[] args) throws Exception
    {
        ExecutorFactory factory = new ExecutorFactory(new PropertyValueFetcherFactory(), new ParamNameFetcher(), new AnnoRelConstraintMetaDataStore());
        
        Set<ConstraintViolation<Person>> violations = new LinkedHashSet<ConstraintViolation<Person>>();
        // A null parent makes the reported paths start at the field name, as in name or nickname.
        factory.getInstance(Person.class).validateBean(new Person(), null, violations, Default.class);
        for (ConstraintViolation<Person> each : violations)
        {
            System.out.println(each.getPropertyPath() + ": " + each.getMessage());
        }
        
        Method register = ValidationExample.class.getMethod("register", String.class, int.class);
        Set<ConstraintViolation<Method>> argumentViolations = new LinkedHashSet<ConstraintViolation<Method>>();
        // Arguments go in parameter order: null breaks NotNull and 16 breaks Min(18). Each is
        // reported as register followed by the parameter name, which is name or arg0 depending on
        // whether -parameters was used.
        factory.getInstace(register).validate(new Object[] {null, 16}, argumentViolations, Default.class);
        for (ConstraintViolation<Method> each : argumentViolations)
        {
            System.out.println(each.getPropertyPath() + ": " + each.getMessage());
        }
    }
}
