/*
 * A value holding either a left or a right result; in this code the left side carries a Failure.
 * The factory methods return Left or Right, and reading the side that is absent throws
 * NoSuchElementException. Equality and hash codes depend only on the side and the wrapped value.
 */
package com.evderio.ebookreader.utils;

import java.util.NoSuchElementException;

public abstract class Either<L,R> {

	/**
	 * Empty type for a right value when a success carries no data.
	 */
	public static class Nothing {

	}

	public abstract boolean isLeft();

	/**
	 * Call isLeft first, because on a Right this throws.
	 */
	public abstract L getLeft();

	public abstract boolean isRight();

	public abstract R getRight();



	public static <L,R> Either<L,R> left(L value) {
		return new Left<>(value);
	}

	public static <L,R> Either<L,R> right(R value){
		return new Right<>(value);
	}

	/**
	 * The constructor is private, so instances are made only through Either.left.
	 */
	public static class Left<L,R> extends Either<L,R> {

		protected L value;

		private Left(L value) {
			super();
			this.value = value;
		}

		@Override
		public L getLeft() {
			return value;
		}

		@Override
		public R getRight() {
			throw new NoSuchElementException("Tried to getRight from a Left");
		}

		@Override
		public boolean isLeft() {
			return true;
		}

		@Override
		public boolean isRight() {
			return false;
		}

		@Override
		public boolean equals(Object obj) {

			// Any two Lefts with equal values are equal whatever their type parameters, and a Left
			// never equals a Right, even when both hold the same value.
			if (obj instanceof Left) {
				Left otherValue = (Left) obj;
				return value.equals(otherValue.value);

			} else {
				return false;
			}

		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}
	}

	/**
	 * The constructor is private, so instances are made only through Either.right.
	 */
	public static class Right<L,R> extends Either<L,R> {
		protected R value;

		private Right(R value) {
			super();
			this.value = value;
		}

		@Override
		public L getLeft() {
			throw new NoSuchElementException("Tried to getLeft from a Right");
		}

		@Override
		public R getRight() {
			return value;
		}

		@Override
		public boolean isLeft() {
			return false;
		}


		@Override
		public boolean isRight() {
			return true;
		}

		@Override
		public boolean equals(Object obj) {

			if (obj instanceof Right) {
				Right otherValue = (Right) obj;
				return value.equals(otherValue.value);

			} else {
				return false;
			}

		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}
	}


}
