/*
 * Gson exclusion strategy built from two optional Guava predicates, one for whole classes and one
 * for single fields.
 */
package com.dratetro.app.android.dratetro.core.networking;

import androidx.annotation.Nullable;

import com.google.common.base.Predicate;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

final class LambdaSerializationExclusionStrategy implements ExclusionStrategy {
	@Nullable
	private final Predicate<Class<?>> classExclusionPredicate;
	@Nullable
	private final Predicate<FieldAttributes> fieldExclusionPredicate;

	LambdaSerializationExclusionStrategy(
			@Nullable Predicate<Class<?>> classExclusionPredicate,
			@Nullable Predicate<FieldAttributes> fieldExclusionPredicate) {
		this.classExclusionPredicate = classExclusionPredicate;
		this.fieldExclusionPredicate = fieldExclusionPredicate;
	}

	@Override public boolean shouldSkipClass(Class<?> clazz) {
		// A null predicate excludes nothing; otherwise a class is skipped when the predicate
		// returns true.
		return classExclusionPredicate != null && classExclusionPredicate.apply(clazz);
	}

	@Override public boolean shouldSkipField(FieldAttributes field) {
		// Fields follow the same rule: skipped only when a field predicate exists and accepts
		// them.
		return fieldExclusionPredicate != null && fieldExclusionPredicate.apply(field);
	}
}
