/*
 * Mirrors a delegate future: completions sent to this wrapper go to the delegate, and the
 * wrapper's own inherited state is set only by a callback on the delegate. The public constructor
 * registers an action that runs when the delegate finishes; if the action throws, the error is
 * reported and the wrapper still takes the delegate's outcome. After completing the delegate,
 * complete calls wait for that copy to land, and obtrude calls bump a version counter and copy the
 * delegate's state again.
 */
package com.zendeno.agent.probe.future;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.zendeno.agent.probe.context.ErrorReporter;

public class WrappedFuture<T> extends CompletableFuture<T> {

    /**
     * Receives every completion; the state this object inherits from CompletableFuture follows it.
     */
    private final CompletableFuture<T> delegate;
    /**
     * Counts obtrude calls so syncState can notice one that ran while it was copying.
     */
    private final AtomicLong version = new AtomicLong();

    public WrappedFuture(CompletionStage<T> future, BiConsumer<T, Throwable> action) {
        this(future.toCompletableFuture());
        this.onComplete(action);
    }

    protected WrappedFuture(CompletableFuture<T> delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    protected final void onComplete(BiConsumer<T, Throwable> action) {
        delegate.whenComplete((result, throwable) -> {
            try {
                action.accept(result, throwable);
            } catch (Throwable cause) {
                ErrorReporter.report(cause);
            } finally {
                // In finally so the wrapper completes even when the action throws; otherwise its
                // waiters would never be released.
                this.completeInternal(result, throwable);
            }
        });
    }

    protected void completeInternal(T result, Throwable throwable) {
        if (throwable == null) {
            // super is needed because the overridden complete forwards to the delegate.
            super.complete(result);
        } else {
            super.completeExceptionally(throwable);
        }
    }

    protected final boolean isPending() {
        return !this.delegate.isDone();
    }

    @Override
    public boolean complete(T result) {
        boolean completed = this.delegate.complete(result);
        this.awaitIfDone(completed);
        return completed;
    }

    @Override
    public boolean completeExceptionally(Throwable ex) {
        boolean completed = this.delegate.completeExceptionally(ex);
        this.awaitIfDone(completed);
        return completed;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = this.delegate.cancel(mayInterruptIfRunning);
        // If the delegate is cancelled and the wrapper not yet, its cancellation is copied over.
        if (cancelled && !this.isCancelled()) {
            this.syncState();
        }
        return cancelled;
    }

    @Override
    public void obtrudeValue(T value) {
        this.delegate.obtrudeValue(value);
        // Bumped before syncState so a sync already running elsewhere sees the change and copies
        // again.
        this.version.incrementAndGet();
        this.syncState();
    }

    @Override
    public void obtrudeException(Throwable ex) {
        // Checked first so a null leaves both futures and the version untouched.
        Objects.requireNonNull(ex);
        this.delegate.obtrudeException(ex);
        this.version.incrementAndGet();
        this.syncState();
    }

    // Uses the super methods since they don't trigger our code
    private void syncState() {
        long sync;
        // The delegate is done here, so the callback runs at once on this thread; the loop repeats
        // if another obtrude bumped the version in the meantime.
        do {
            sync = this.version.get();
            this.delegate.whenComplete((result, throwable) -> {
                if (throwable == null) {
                    super.obtrudeValue(result);
                } else {
                    super.obtrudeException(throwable);
                }
            });
        } while (this.version.get() != sync);
    }

    private void awaitIfDone(boolean done) {
        // Only when this call completed the delegate: waits until the callback has copied the
        // result, and handle keeps join from throwing the delegate's exception.
        if (done && !this.isDone()) {
            this.handle((o, throwable) -> null)
                    .join();
        }
    }

    public CompletableFuture<T> completeAsync(Supplier<? extends T> supplier) {
        Objects.requireNonNull(supplier);
        // Runs on the default async executor and returns this wrapper, not the delegate.
        CompletableFuture.runAsync(() -> this.runSupplier(supplier));
        return this;
    }

    public CompletableFuture<T> completeAsync(Supplier<? extends T> supplier, Executor executor) {
        Objects.requireNonNull(supplier);
        Objects.requireNonNull(executor);
        CompletableFuture.runAsync(() -> this.runSupplier(supplier), executor);
        return this;
    }

    private void runSupplier(Supplier<? extends T> supplier) {
        // A delegate that is already done is left alone and the supplier is not called.
        if (this.isPending()) {
            T value;
            try {
                value = supplier.get();
            } catch (Throwable ex) {
                // Wraps the failure unless it is already a CompletionException, e.g. an
                // IllegalStateException becomes a CompletionException whose cause is that
                // IllegalStateException.
                this.completeExceptionally(ex instanceof CompletionException
                        ? ex
                        : new CompletionException(ex));
                return;
            }
            this.complete(value);
        }
    }
}
