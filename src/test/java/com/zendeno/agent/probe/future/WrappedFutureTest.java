/*
 * Tests WrappedFuture, which pairs a CompletableFuture delegate with a (result, error) action. The
 * cases show that the action runs before the wrapper reports itself done, and that completing,
 * cancelling or obtruding the wrapper also settles the delegate. They also show that completeAsync
 * follows CompletableFuture's rules and that an action that throws does not stop the wrapper from
 * completing.
 */
package com.zendeno.agent.probe.future;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class WrappedFutureTest {

    @Test
    void actionRunsBeforeThisFutureCompletes() {
        CompletableFuture<String> delegate = new CompletableFuture<>();
        AtomicReference<Boolean> doneDuringAction = new AtomicReference<>();
        // The one-element array lets the action refer to the wrapper that is only assigned after
        // the constructor returns.
        WrappedFuture<String>[] wrapped = new WrappedFuture[1];
        wrapped[0] = new WrappedFuture<>(delegate, (result, error) -> doneDuringAction.set(wrapped[0].isDone()));

        assertTrue(wrapped[0].complete("a"));
        // isDone was still false inside the action, which shows the action runs before this future
        // completes.
        assertFalse(doneDuringAction.get());
        assertEquals("a", wrapped[0].join());
        assertEquals("a", delegate.join());
        assertFalse(wrapped[0].complete("b"));
    }

    @Test
    void exceptionalCompletionAndCancelReachBothFutures() {
        CompletableFuture<String> delegate = new CompletableFuture<>();
        AtomicReference<Throwable> seen = new AtomicReference<>();
        WrappedFuture<String> wrapped = new WrappedFuture<>(delegate, (result, error) -> seen.set(error));
        IllegalStateException failure = new IllegalStateException("x");
        assertTrue(wrapped.completeExceptionally(failure));
        // The action gets the same Throwable instance, not a wrapped one.
        assertSame(failure, seen.get());
        assertTrue(wrapped.isCompletedExceptionally());

        CompletableFuture<String> other = new CompletableFuture<>();
        WrappedFuture<String> cancelled = new WrappedFuture<>(other, (result, error) -> { });
        // Cancelling the wrapper also cancels its delegate.
        assertTrue(cancelled.cancel(false));
        assertTrue(cancelled.isCancelled());
        assertTrue(other.isCancelled());
    }

    @Test
    void obtrudeOverridesAfterCompletion() throws Exception {
        CompletableFuture<String> delegate = CompletableFuture.completedFuture("a");
        WrappedFuture<String> wrapped = new WrappedFuture<>(delegate, (result, error) -> { });
        // Obtrude replaces a value that is already set, in both futures. The later
        // obtrudeException makes get throw an ExecutionException whose cause is the new exception.
        wrapped.obtrudeValue("b");
        assertEquals("b", wrapped.get());
        assertEquals("b", delegate.get());
        wrapped.obtrudeException(new IllegalStateException("late"));
        ExecutionException e = assertThrows(ExecutionException.class, wrapped::get);
        assertEquals("late", e.getCause().getMessage());
    }

    @Test
    void completeAsyncRunsTheSupplierAndWrapsItsException() throws Exception {
        WrappedFuture<String> wrapped = new WrappedFuture<>(new CompletableFuture<>(), (result, error) -> { });
        // completeAsync returns the wrapper itself; the supplier runs on the default executor, so
        // get waits with a timeout.
        assertSame(wrapped, wrapped.completeAsync(() -> "v"));
        assertEquals("v", wrapped.get(5, TimeUnit.SECONDS));

        WrappedFuture<String> failing = new WrappedFuture<>(new CompletableFuture<>(), (result, error) -> { });
        // Runnable::run runs the supplier on the calling thread, and its exception becomes the
        // cause of the ExecutionException.
        failing.completeAsync(() -> {
            throw new IllegalArgumentException("boom");
        }, Runnable::run);
        ExecutionException e = assertThrows(ExecutionException.class, () -> failing.get(5, TimeUnit.SECONDS));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());

        WrappedFuture<String> done = new WrappedFuture<>(CompletableFuture.completedFuture("first"), (result, error) -> { });
        // The wrapper is already complete, so the supplier never runs and "first" stays.
        done.completeAsync(() -> {
            throw new AssertionError("supplier must be skipped");
        }, Runnable::run);
        assertEquals("first", done.get());
    }

    @Test
    void throwingActionStillCompletes() {
        CompletableFuture<String> delegate = new CompletableFuture<>();
        // The action throws, but completing the delegate still completes the wrapper with "a".
        WrappedFuture<String> wrapped = new WrappedFuture<>(delegate, (result, error) -> {
            throw new IllegalStateException("action failed");
        });
        delegate.complete("a");
        assertEquals("a", wrapped.join());
    }
}
