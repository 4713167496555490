/*
 * Holds a message's delivery method and the callables that produce its title and body, which
 * resolve runs against the attached context to fill the public title and body strings.
 */
package capture.lib.communication;

public class Message {
	public final Delivery delivery;

	private final CallableWithMessageContext bodyCallable;
	private final CallableWithMessageContext titleCallable;

	public MessageContext context;

	/**
	 * Stay empty until resolve runs, and the title stays empty for messages built without a title
	 * callable.
	 */
	public String title = "";
	public String body = "";

	public Message(Delivery delivery, String body) {
		this.delivery = delivery;
		this.bodyCallable = new CallableWithMessageContext(body);
		this.titleCallable = null;
	}

	public Message(Delivery delivery, String title, String body) {
		this.delivery = delivery;
		this.titleCallable = new CallableWithMessageContext(title);
		this.bodyCallable = new CallableWithMessageContext(body);
	}

	public Message(Delivery delivery, String title, CallableWithMessageContext bodyCallable) {
		this.delivery = delivery;
		this.titleCallable = new CallableWithMessageContext(title);
		this.bodyCallable = bodyCallable;
	}

	public Message(Delivery delivery, CallableWithMessageContext bodyCallable) {
		this.delivery = delivery;
		this.bodyCallable = bodyCallable;
		this.titleCallable = null;
	}

	public Message(Delivery delivery, CallableWithMessageContext titleCallable, CallableWithMessageContext bodyCallable) {
		this.delivery = delivery;
		this.titleCallable = titleCallable;
		this.bodyCallable = bodyCallable;
	}

	/**
	 * The first context is kept by reference; later calls copy their entries into that same map,
	 * overwriting equal keys, so the caller's first map is modified.
	 */
	public Message setContext(MessageContext context) {
		if (this.context == null) {
			this.context = context;
		} else {
			this.context.putAll(context);
		}

		return this;
	}

	public Object getFromContext(String key) {
		return this.context.get(key);
	}

	/**
	 * Title is resolved before body, so if the title callable throws, the body is left unchanged.
	 */
	public Message resolve() throws Exception {
		if (this.titleCallable != null) {
			this.title = (String) CallableFunction.callable(this.titleCallable, context).call();
		}

		if (this.bodyCallable != null) {
			this.body = (String) CallableFunction.callable(this.bodyCallable, context).call();
		}

		return this;
	}
}
