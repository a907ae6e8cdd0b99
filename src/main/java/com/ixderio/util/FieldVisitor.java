/*
 * Walks an object graph depth-first by reflection, passing each value it reaches to overridable
 * hook methods that ignore it by default. visit sorts a value into null, repeat, array,
 * Collection, Map, boxed value or plain object. Arrays, collections, maps and objects call visit
 * again for each element, entry or field. itsCache maps each class either to a marker for value
 * types or to its sorted, access-enabled field array, and can be passed in to share across
 * visitors. itsVisited keeps every non-null value reached, by identity, for the life of the
 * visitor, so cycles stop and a later visit call on an object already reached goes to
 * alreadyVisited.
 */
package com.ixderio.util;

import com.ixderio.BaseUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base class for visiting all the fields of an object.
 * <p>
 * The fields are in a depth-first, sorted name order.
 * 
 */
public class FieldVisitor {

	public FieldVisitor(Map<Class<?>, Object> cache) {
		if (cache == null)
			itsCache = new HashMap<Class<?>, Object>();
		else
			itsCache = cache;
		itsVisited = new IdentityHashMap<Object, Object>();
	}

	public void visit(Object root) throws Exception {
		// null root is just a null value
		if (root == null) {
			visitNull(null);
			return;
		}

		// Matching is by identity, not equals: two equal but distinct strings are both visited,
		// while one String instance met twice goes to alreadyVisited. The entry is made before
		// dispatch, so a cycle leading back to root ends here.
		if (itsVisited.put(root, root) != null) {
			alreadyVisited(root);
			return;
		}

		Class<?> type = root.getClass();
		if (type.isPrimitive()) {
			visitPrimitive(root);
			return;
		}

		if (type.isArray()) {
			visitArray(root);
			return;
		}
		if (root instanceof Collection) {
			visitCollection(root);
			return;
		}
		if (root instanceof Map) {
			visitMap(root);
			return;
		}

		if (isBoxedPrimitive(type)) {
			visitBoxedPrimitive(root);
			return;
		}

		visitObject(root);
	}

	/**
	 * Only positive answers are cached. A class already cached with a Field[] counts as not boxed,
	 * and a class not yet cached is tested again on each call. String counts here along with the
	 * wrapper types.
	 */
	protected boolean isBoxedPrimitive(Class<?> type) {
		Object cachedObject = itsCache.get(type);
		if (cachedObject == BOXED_PRIMITIVE) return true;
		if (cachedObject != null) return false;

		boolean isPrimitive = equals(type, String.class) || equals(type, Boolean.class)
			|| equals(type, Byte.class) || equals(type, Short.class) || equals(type, Integer.class)
			|| equals(type, Long.class) || equals(type, Float.class) || equals(type, Double.class)
			|| equals(type, Void.class) || equals(type, Character.class);
		if (isPrimitive) itsCache.put(type, BOXED_PRIMITIVE);
		return isPrimitive;
	}

	// Hook methods

	protected void alreadyVisited(Object value) {
		// Ignore by default
	}

	protected void visitNull(Object value) {
		// Ignore by default
	}

	protected void visitPrimitive(Object value) {
		// Ignore by default
	}

	protected void visitBoxedPrimitive(Object value) {
		// Ignore by default
	}

	/**
	 * Arrays such as String[] or Integer[] go to visitBoxedPrimitiveArray without their items
	 * being visited; only other reference arrays recurse element by element.
	 */
	protected void visitArray(Object root) throws Exception {
		Class<?> type = root.getClass();
		type = type.getComponentType();
		if (type.isPrimitive()) {
			visitPrimitiveArray(root);
			return;
		}

		if (isBoxedPrimitive(type)) {
			visitBoxedPrimitiveArray(root);
			return;
		}

		visitObjectArray(root);
	}

	protected void visitPrimitiveArray(Object value) {
		// Ignore by default
	}

	protected void visitBoxedPrimitiveArray(Object value) {
		// Ignore by default
	}

	protected void visitObjectArray(Object root) throws Exception {
		int length = Array.getLength(root);
		for (int i = 0; i < length; i++)
			visitObjectArrayItem(i, Array.get(root, i));
	}

	protected void visitObjectArrayItem(@SuppressWarnings("unused") int i, Object item)
		throws Exception {
		visit(item);
	}

	protected void visitCollection(Object root) throws Exception {
		Collection<?> items = (Collection<?>) root;
		if (BaseUtil.isBlank(items)) return;

		int i = 0;
		for (Object item : items) {
			visitCollectionItem(i++, item);
		}
	}

	protected void visitCollectionItem(@SuppressWarnings("unused") int i, Object item)
		throws Exception {
		visit(item);
	}

	protected void visitMap(Object root) throws Exception {
		Map<?, ?> map = (Map<?, ?>) root;
		if (BaseUtil.isBlank(map)) return;

		for (Map.Entry<?, ?> item : map.entrySet())
			visitMapEntry(item);
	}

	/**
	 * Each key is visited before its value, in the map's own iteration order.
	 */
	protected void visitMapEntry(Map.Entry<?, ?> item) throws Exception {
		visit(item.getKey());
		visit(item.getValue());
	}

	protected void visitObject(Object root) throws Exception {
		Class<?> type = root.getClass();
		// Class objects are not walked, so reaching a Class value does not reflect over Class's
		// own fields.
		if (type.equals(Class.class)) return;
		Field[] fields = getFields(type);
		for (Field field : fields) {
			visitField(field, root);
		}
	}

	protected void visitField(Field field, Object root) throws Exception {
		// The fields come from getDeclaredFields, which includes static fields, so static values
		// are visited too; Field.get ignores root for those.
		visit(field.get(root));
	}

	protected Field[] getFields(Class<?> type) {
		Field[] fields;
		Object cachedObject = itsCache.get(type);
		if (cachedObject == BOXED_PRIMITIVE) return NO_FIELDS;
		try {
			fields = (Field[]) cachedObject;
			if (fields != null) return fields;

			if (type.equals(Object.class)) {
				itsCache.put(type, NO_FIELDS);
				return NO_FIELDS;
			}

			// Recursion climbs the superclass chain up to Object, whose entry is NO_FIELDS, so
			// each ancestor's array is built and cached only once.
			Field[] inheritedFields = getFields(type.getSuperclass());
			Field[] subFields = getDeclaredFields(type);
			int inheritedLength = BaseUtil.length(inheritedFields);
			int subLength = BaseUtil.length(subFields);
			int length = inheritedLength + subLength;
			if (length == 0) {
				itsCache.put(type, NO_FIELDS);
				return NO_FIELDS;
			}

			// Combine the inherited fields with the ones declared by this class
			fields = new Field[length];
			System.arraycopy(inheritedFields, 0, fields, 0, inheritedLength);
			System.arraycopy(subFields, 0, fields, inheritedLength, subLength);

			// Suppress access checks on sub fields
			for (int i = 0; i < subLength; i++) {
				// Inherited Field objects were already made accessible when their own class's
				// array was built, so only this class's declared fields need it here.
				subFields[i].setAccessible(true);
			}

			// Sort by field name, then by declaring class name
			Arrays.sort(fields, FIELD_COMPARATOR);
			// Example: Parent declares z and a, and Child declares a and b. Child's cached order
			// is then Child.a, Parent.a, b, z, because fields with the same name are ordered by
			// their declaring class name.
			itsCache.put(type, fields);
			return fields;
		}
		catch (ClassCastException cce) {
			throw cce;
		}
	}

	protected Field[] getDeclaredFields(Class<?> type) {
		return type.getDeclaredFields();
	}

	protected static final Field[] NO_FIELDS = new Field[0];

	private static boolean equals(Class<?> type, Class<?> other) {
		return type.equals(other);
	}

	private final Comparator<Field> FIELD_COMPARATOR = new Comparator<Field>() {

		@Override
		public int compare(Field o1, Field o2) {
			int value = o1.getName().compareTo(o2.getName());
			if (value != 0) return value;
			Class<?> c1 = o1.getDeclaringClass();
			Class<?> c2 = o2.getDeclaringClass();
			value = c1.getName().compareTo(c2.getName());
			return value;
		}

	};

	/**
	 * Compared by identity, so it cannot be mistaken for a cached Field[] entry.
	 */
	private static final Object BOXED_PRIMITIVE = new Object();

	private final Map<Class<?>, Object> itsCache;

	private final Map<Object, Object> itsVisited;

}
