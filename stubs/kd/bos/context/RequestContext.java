// Platform stand-in: the context of the request a task runs in.
package kd.bos.context;

public class RequestContext {
}
