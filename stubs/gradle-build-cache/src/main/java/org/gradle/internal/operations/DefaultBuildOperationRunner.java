// Stand-in written for this project (no registry serves this library): runs operations on the calling thread, nests
// them through the current operation and tells a listener of each start and end.
package org.gradle.internal.operations;

import java.util.function.Supplier;

public class DefaultBuildOperationRunner implements BuildOperationRunner {
    private final CurrentBuildOperationRef current;
    private final BuildOperationTimeSupplier clock;
    private final DefaultBuildOperationIdFactory ids;
    private final Supplier<BuildOperationExecutionListener> listeners;

    public DefaultBuildOperationRunner(CurrentBuildOperationRef current, BuildOperationTimeSupplier clock, DefaultBuildOperationIdFactory ids, Supplier<BuildOperationExecutionListener> listeners) {
        this.current = current;
        this.clock = clock;
        this.ids = ids;
        this.listeners = listeners;
    }

    @Override
    public <T> T call(CallableBuildOperation<T> operation) {
        return execute(operation.description(), operation::call);
    }

    @Override
    public void run(RunnableBuildOperation operation) {
        execute(operation.description(), context -> {
            operation.run(context);
            return null;
        });
    }

    /** A failure of the body is recorded in the context and thrown on; checked exceptions are wrapped. */
    private <T> T execute(BuildOperationDescriptor.Builder builder, Body<T> body) {
        BuildOperationState parent = current.get();
        BuildOperationDescriptor descriptor = builder.build(new OperationIdentifier(ids.nextId()));
        BuildOperationState state = new BuildOperationState(descriptor, clock.getCurrentTime());
        BuildOperationExecutionListener listener = listeners.get();
        Context context = new Context();
        listener.start(descriptor, state);
        current.set(state);
        try {
            return body.run(context);
        } catch (RuntimeException | Error e) {
            context.failure = e;
            throw e;
        } catch (Exception e) {
            context.failure = e;
            // A checked failure is wrapped here in a plain RuntimeException; Gradle's own runner
            // rethrows failures through its UncheckedException helper, so callers that catch that
            // type see something else in this stub.
            throw new RuntimeException(e);
        } finally {
            current.set(parent);
            listener.stop(descriptor, state, parent, context);
            listener.close(descriptor, state);
        }
    }

    private interface Body<T> {
        T run(BuildOperationContext context) throws Exception;
    }

    private static final class Context implements BuildOperationContext, ReadableBuildOperationContext {
        private Object result;
        private Throwable failure;

        @Override
        public void setResult(Object result) {
            this.result = result;
        }

        @Override
        public Object getResult() {
            return result;
        }

        @Override
        public Throwable getFailure() {
            return failure;
        }
    }

    /** What an operation ended with: its failure, or else the result it set. */
    public interface ReadableBuildOperationContext {
        Object getResult();

        Throwable getFailure();
    }

    public interface BuildOperationExecutionListener {
        BuildOperationExecutionListener NO_OP = new BuildOperationExecutionListener() {
        };

        default void start(BuildOperationDescriptor descriptor, BuildOperationState operationState) {
        }

        default void progress(BuildOperationDescriptor descriptor, String status) {
        }

        default void stop(BuildOperationDescriptor descriptor, BuildOperationState operationState, BuildOperationState parent, ReadableBuildOperationContext context) {
        }

        default void close(BuildOperationDescriptor descriptor, BuildOperationState operationState) {
        }
    }
}
