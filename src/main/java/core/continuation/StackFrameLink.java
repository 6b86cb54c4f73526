/*
 * Links a stack frame to its caller's frame, forming a chain.
 */
package core.continuation;

public interface StackFrameLink {
    StackFrameLink getCallerFrame();
}
