package com.jalvibex.library.util;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

public class ReflectionUtils {

	private ReflectionUtils() {
		// static class
	}
	
	/**
	 * Find field by reflection. Searches the class hierarchy of a class
	 * for a field with a specified name whose type matches specified type.
	 * Fields which can't be inherited (see {@link #isInheritable(Package, Member)})
	 * are skipped. When the search moves to a superclass, the package of the
	 * searched subclass is used for the access check.
	 * 
	 * @param  callerPackage  package used for the access check of the declared fields
	 * @param  objClass   class whose hierarchy is searched
	 * @param  name   name of the field
	 * @param  type   expected type
	 * @param  exactMatch  if <code>true</code> looks for exact 
	 * match between specified field type and declared field type.
	 * Otherwise, assignment compatibility is enough.
	 * @return the found field
	 * @throws NoSuchFieldException If the class or the name is <code>null</code>
	 * or no matching field is found in the hierarchy.
	 */
	public static Field findInheritedField(Package callerPackage,
			Class objClass, String name, Class type, boolean exactMatch) 
			throws NoSuchFieldException {
		if (objClass == null) {
			throw new NoSuchFieldException("No class");
		}
		if (name == null) {
			throw new NoSuchFieldException("No field name");
		}
		Field currentField = null;
		try {
			// getDeclaredField sees only this class's own fields, so walking the hierarchy is left
			// to the recursion.
			currentField = objClass.getDeclaredField(name);
			if ((!isInheritable(callerPackage, currentField))
					|| !isTypeCompatible(type, currentField.getType(),
							exactMatch)) {
				// The recursion ends when getSuperclass returns null, as it does past Object or
				// for an interface. That null then throws "No class".
				currentField = findInheritedField(objClass.getPackage(),
						objClass.getSuperclass(), name, type, exactMatch);
			}
		} catch (NoSuchFieldException e) {
			currentField = findInheritedField(objClass.getPackage(),
					objClass.getSuperclass(), name, type, exactMatch);
		}
		return currentField;
	}
	
	/**
	 * Check if field or method can be inherited from a superclass.
	 * Public and protected members can, private members can't, and
	 * members with default access only if they are declared in the
	 * specified package.
	 * 
	 * @param callerPackage  caller package
	 * @param checkedMember field or method to check
	 * @return {@code true} if field or method can be inherited and {@code false} otherwise.
	 */
	public static boolean isInheritable(Package callerPackage, Member checkedMember) {
		boolean isInheritable = false;
		// A null member is reported as not inheritable.
		if (checkedMember != null) {
			int mod = checkedMember.getModifiers();
			if (Modifier.isPublic(mod)) {
				isInheritable = true;
			} else if (Modifier.isProtected(mod)) {
				isInheritable = true;
			} else if (Modifier.isPrivate(mod)) {
				isInheritable = false;
			} else if (callerPackage.equals(checkedMember.getDeclaringClass().getPackage())) {
				isInheritable = true;
			} else {
				isInheritable = false;
			}
		}
		return isInheritable;
	}

	/**
	 * Check methods parameters types and count. Ignores return type.
	 * <br><b>NOTE:</b> If one of parameter arrays is <code>null</code> and other is not then
	 * such a situation it treated as mismatch of parameters count.
	 * 
	 * @param formalParams the types what parameters we want to check parameters to be of.
	 * @param actualParams the actual types.
	 * @param exactMatch if we should look for an exact parameters match or just casting compatibility. 
	 * @return <br><code>true</code> if they match. <br>Returns <code>false</code> otherwise,
	 */
	public static boolean checkParams(Class[] formalParams, Class[] actualParams, boolean exactMatch) {
		// Parameter order matters. With exactMatch false, formal Object accepts actual String, but
		// int.class does not accept Integer.class.
		boolean checkOK = false;
		if (formalParams == null && actualParams == null) {
			checkOK = true;
		} else if (formalParams == null && actualParams != null) {
			return false;
		} else if (formalParams != null && actualParams == null) {
			return false;
		} else if (formalParams.length != actualParams.length) {
			return false;
		} else if (formalParams.length == 0) {
			checkOK = true;
		} else {
			if (exactMatch) {
				int i = 0;
				// The loop stops at the first mismatch, so reaching the full length means every
				// parameter matched.
				for (i = 0; i < formalParams.length && formalParams[i].equals(actualParams[i]); i++)
					;
				if (i == formalParams.length) {
					checkOK = true;
				}
			} else {
				int i = 0;
				for (i = 0; i < formalParams.length && formalParams[i].isAssignableFrom(actualParams[i]); i++)
					;
				if (i == formalParams.length) {
					checkOK = true;
				}
			}
		}
		return checkOK;
	}
	
	/**
	 * A naive implementation of same method signature check. Two methods are 
	 * considered the same if they have the same names and the parameter {@link Class}es
	 * of the second method are all contained in the parameter array of the first one.
	 */
	public static boolean isSameSignature(Method a, Method b) {
		// Parameter order, duplicates and return types are ignored. For example, (String, int) and
		// (int) count as the same signature.
		boolean isSame = false;
		if (a != null && b != null) {
			List paramA = Arrays.asList(a.getParameterTypes());
			List paramB = Arrays.asList(b.getParameterTypes());
			if (a.getName().equals(b.getName()) && paramA.containsAll(paramB)) {
				isSame = true;
			}
		}
		return isSame;
	}

	public static boolean isTypeCompatible(Class filterType, Class fieldType,
			boolean exactMatch) {
		// Two nulls count as compatible. When inexact, a filter type of Object accepts any
		// reference field type, while a primitive field type matches only its own class.
		if (filterType == null && fieldType == null) {
			return true;
		} else if (filterType == null && fieldType != null) {
			return false;
		} else if (filterType != null && fieldType == null) {
			return false;
		} else if (exactMatch) {
			return filterType.equals(fieldType);
		} else {
			return filterType.isAssignableFrom(fieldType);
		}
	}

	/**
	 * Searches class hierarchy of specified object class for a method whose
	 * name is equal to targetMethodName parameter and whose parameter types
	 * match paramType. Return type is not considered.
	 * Methods which can't be inherited (see {@link #isInheritable(Package, Member)})
	 * are skipped. When the search moves to a superclass, the package of the
	 * searched subclass is used for the access check.
	 * 
	 * @param callerPackage package used for the access check of the declared methods
	 * @param objectClass class whose hierarchy is searched
	 * @param targetMethodName name of the method
	 * @param paramType expected parameter types
	 * @param exactParamMatch if <code>true</code> parameter types must be equal,
	 * otherwise assignment compatibility is enough.
	 * @return the found {@link Method}
	 * @throws NoSuchMethodException If the class or the name is <code>null</code>
	 * or no matching method is found in the hierarchy.
	 */
	public static Method findInheritedMethod(Package callerPackage,
			Class objectClass, String targetMethodName, Class[] paramType,
			boolean exactParamMatch) throws NoSuchMethodException {
		if (objectClass == null) {
			throw new NoSuchMethodException("No class");
		}
		if (targetMethodName == null) {
			throw new NoSuchMethodException("No method name");
		}
		// Covers every access level but no inherited methods. The first acceptable match in this
		// array wins, and reflection gives no guaranteed order.
		Method[] methods = objectClass.getDeclaredMethods();
		Method foundM = null;
		for (int i = 0; i < methods.length && foundM == null; i++) {
			Method curM = methods[i];
			if (curM.getName().equals(targetMethodName)) {
				if (isInheritable(callerPackage, curM)) {
					Class[] curMParam = curM.getParameterTypes();
					// The declared parameter type is the formal side, so it must be assignable
					// from the requested type.
					if (checkParams(curMParam, paramType, exactParamMatch)) {
						foundM = curM;
					}
				}
			}
		}
		if (foundM == null) {
			foundM = findInheritedMethod(objectClass.getPackage(),
					objectClass.getSuperclass(), targetMethodName, paramType,
					exactParamMatch);
		}
		return foundM;
	}
}
