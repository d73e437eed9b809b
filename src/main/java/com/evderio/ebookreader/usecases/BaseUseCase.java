/*
 * Base for use cases whose subclasses put their work in perform and report the outcome as an
 * Either of Failure or a response. execute runs perform and blocks until it has a result.
 * executeAsync hands the result to a Listener, and any thrown error arrives there as a Left
 * Failure. Both paths pass their Observable through a JobLifecycleBinder, which can change how the
 * work is scheduled or cut short.
 */
package com.evderio.ebookreader.usecases;

import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;

import rx.Observable;

public abstract class BaseUseCase<REQUEST, RESPONSE> implements UseCase<REQUEST, RESPONSE> {

	/**
	 * Hook applied to each Observable a use case builds, for example to add schedulers or tie the
	 * work to a lifecycle.
	 */
	public interface JobLifecycleBinder {
		<R> Observable<R> bind(Observable<R> source);
	}

	private final JobLifecycleBinder binder;

	public BaseUseCase() {
		// The default binder returns its source unchanged, so perform runs on the thread that
		// calls execute or executeAsync.
		this(new JobLifecycleBinder() {
			@Override
			public <R> Observable<R> bind(Observable<R> source) {
				return source;
			}
		});
	}

	public BaseUseCase(JobLifecycleBinder binder) {
		this.binder = binder;
	}

	/**
	 * Subclasses return their outcome as an Either; an exception they throw is turned into a Left
	 * Failure by the callers below.
	 */
	protected abstract Either<Failure, RESPONSE> perform(REQUEST request);

	public Either<Failure, RESPONSE> execute(REQUEST request) {
		try {
			// single() requires exactly one emitted item, and toBlocking makes the calling thread
			// wait for it.
			return Observable.fromCallable(() -> runSync(request))
					.compose(this::bindSync)
					.single()
					.toBlocking()
					.firstOrDefault(Either.left(new Failure.Unknown()));
		} catch (Exception e) {
			// Errors from perform or from the chain surface here as exceptions and come back as a
			// Left holding them as the Failure cause.
			return Either.left(new Failure(e));
		}
	}

	private Observable<Either<Failure, RESPONSE>> bindSync(Observable<Either<Failure, RESPONSE>> resultObservable) {
		return binder.bind(resultObservable);
	}

	private Either<Failure, RESPONSE> runSync(REQUEST request) throws Exception {
		return perform(request);
	}

	public void executeAsync(REQUEST request, Listener<Either<Failure, RESPONSE>> listener) {
		// Nothing here adds subscribeOn, so without a binder that schedules the work, perform and
		// the listener both run on the calling thread before executeAsync returns.
		Observable.fromCallable(() -> runAsync(request))
				.compose(this::bindAsync)
				.single()
				.subscribe(result -> deliverResult(listener, result), error -> deliverError(listener, error));
	}

	/**
	 * Errors are never passed to the listener as errors: they are wrapped as a Left Failure and
	 * sent through onResult, like any other result.
	 */
	private static <T> void deliverError(Listener<Either<Failure, T>> listener, Throwable error) {
		deliverResult(listener, Either.left(new Failure(error)));
	}

	private Observable<Either<Failure, RESPONSE>> bindAsync(Observable<Either<Failure, RESPONSE>> resultObservable) {
		return binder.bind(resultObservable);
	}

	private Either<Failure, RESPONSE> runAsync(REQUEST request) throws Exception {
		return perform(request);
	}

	private static <T> void deliverResult(Listener<Either<Failure, T>> listener, Either<Failure, T> result) {
		listener.onResult(result);
	}


}
