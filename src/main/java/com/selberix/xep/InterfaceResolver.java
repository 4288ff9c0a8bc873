package com.selberix.xep;

/**
 * Implemented by the user to name the concrete class to use for a field whose declared type is
 * an interface or an abstract class.
 */
public interface InterfaceResolver {

    /**
     * @param declaringClass class that declares the field
     * @param fieldType declared type of the field
     * @return the concrete class to use, or null when there is none
     */
    Class getImplementationClass(Class declaringClass, Class fieldType);
}
