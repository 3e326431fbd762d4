/*
 * Finds JPA Table, Column and Id annotations on a reflected element by comparing annotation class
 * names, so neither the jakarta nor the javax API has to be on the classpath. Lookups return the
 * raw Annotation or null. The typed getters then call the attribute method by name and fall back
 * to the caller's default when the annotation is null, the attribute is absent or its value has
 * another type.
 */
package com.gitee.sunchenbin.mybatis.actable.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

/**
 * Detect JPA annotations (jakarta or javax) by their class names.
 */
public class JpaAnnotationUtils {

  /**
   * Each array lists the jakarta name first, so when an element carries both variants the jakarta
   * annotation wins.
   */
  private static final String[] TABLE_NAMES = {"jakarta.persistence.Table", "javax.persistence.Table"};
  private static final String[] COLUMN_NAMES = {"jakarta.persistence.Column", "javax.persistence.Column"};
  private static final String[] ID_NAMES = {"jakarta.persistence.Id", "javax.persistence.Id"};

  public static final String DEFAULT_NAME = "";
  public static final int DEFAULT_LENGTH = 255;
  public static final int DEFAULT_SCALE = 0;
  public static final boolean DEFAULT_NULLABLE = true;

  public static Annotation getTable(AnnotatedElement element) {
    return getAnnotation(element, TABLE_NAMES);
  }

  public static Annotation getColumn(AnnotatedElement element) {
    return getAnnotation(element, COLUMN_NAMES);
  }

  public static boolean hasId(AnnotatedElement element) {
    return getAnnotation(element, ID_NAMES) != null;
  }

  public static String getString(Annotation annotation, String attributeName, String defaultValue) {
    Object value = getValue(annotation, attributeName);
    // A null from getValue fails instanceof, so a missing annotation or attribute yields
    // defaultValue rather than an exception.
    return value instanceof String ? (String) value : defaultValue;
  }

  public static int getInt(Annotation annotation, String attributeName, int defaultValue) {
    Object value = getValue(annotation, attributeName);
    // An int attribute comes back boxed as Integer, and asking for an attribute of another type
    // here returns defaultValue.
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public static boolean getBoolean(Annotation annotation, String attributeName, boolean defaultValue) {
    Object value = getValue(annotation, attributeName);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  private static Annotation getAnnotation(AnnotatedElement element, String... annotationNames) {
    if (element == null) {
      return null;
    }
    // Names are the outer loop, so array order, not the order of annotations on the element, sets
    // priority.
    for (String annotationName : annotationNames) {
      for (Annotation annotation : element.getAnnotations()) {
        if (annotation.annotationType().getName().equals(annotationName)) {
          return annotation;
        }
      }
    }
    return null;
  }

  private static Object getValue(Annotation annotation, String attributeName) {
    if (annotation == null) {
      return null;
    }
    try {
      // Any reflective failure, such as an unknown attribute name, is caught and reported as null.
      Method method = annotation.annotationType().getDeclaredMethod(attributeName);
      method.setAccessible(true);
      return method.invoke(annotation);
    } catch (Exception ex) {
      return null;
    }
  }
}
